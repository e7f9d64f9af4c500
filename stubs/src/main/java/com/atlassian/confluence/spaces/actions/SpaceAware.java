package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

/** Stand-in for the host's mark of a screen on one space: the host sets the space and checks what the screen requires. */
public interface SpaceAware {
  void setSpace(Space space);

  boolean isSpaceRequired();

  boolean isViewPermissionRequired();
}

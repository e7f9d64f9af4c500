package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;

import lombok.Setter;

/** Stand-in for the host's base of the space screens: the space the host sets and the space permissions. */
@Setter
public class AbstractSpaceAction extends ConfluenceActionSupport {
  protected Space space;
  protected SpacePermissionManager spacePermissionManager;
}

package com.atlassian.confluence.compat.api.service.accessmode;

/** Stand-in for the host's access mode service: the host switches read-only mode on and off. */
public class AccessModeCompatService {
  private volatile boolean readOnly;

  public boolean isReadOnlyAccessModeEnabled() {
    return readOnly;
  }

  public void setReadOnlyAccessModeEnabled(boolean readOnly) {
    this.readOnly = readOnly;
  }
}

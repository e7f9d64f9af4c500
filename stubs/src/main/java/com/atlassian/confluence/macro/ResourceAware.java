package com.atlassian.confluence.macro;

/** Stand-in for the host's contract of a macro that is told its resource path, which add-ons implement. */
public interface ResourceAware {
  String getResourcePath();

  void setResourcePath(String path);
}

package com.atlassian.plugin.webresource;

/** Stand-in for the host's URL modes. */
public enum UrlMode {
  RELATIVE, ABSOLUTE
}

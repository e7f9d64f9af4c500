package com.atlassian.upm.api.license.entity;

/** Stand-in for an add-on licence; the licence-server stand-in never hands one out. */
public interface PluginLicense {
  boolean isValid();
}

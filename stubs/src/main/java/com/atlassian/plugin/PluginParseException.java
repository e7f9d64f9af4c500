package com.atlassian.plugin;

/** Stand-in for the host's failure to read an add-on's configuration. */
public class PluginParseException extends RuntimeException {
  public PluginParseException(String message) {
    super(message);
  }
}

package com.atlassian.plugin;

import lombok.Value;

/** Stand-in for an add-on's descriptor information. */
@Value
public class PluginInformation {
  String version;
}

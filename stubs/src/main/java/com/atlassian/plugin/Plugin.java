package com.atlassian.plugin;

import lombok.Value;

/** Stand-in for an installed add-on as the host knows it. */
@Value
public class Plugin {
  String key;
  String name;
  PluginInformation pluginInformation;
}

package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's add-on registry: the installed (and so enabled) add-ons, in memory. */
public class PluginAccessor {
  private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

  public void install(Plugin plugin) {
    plugins.put(plugin.getKey(), plugin);
  }

  public Plugin getPlugin(String key) {
    return plugins.get(key);
  }

  public boolean isPluginEnabled(String key) {
    return plugins.containsKey(key);
  }
}

package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's macro helpers: the default velocity context is a copy of the items that
 * installed add-ons contribute to it.
 */
public class MacroUtils {
  private static final Map<String, Object> CONTEXT_ITEMS = new ConcurrentHashMap<>();

  public static void addVelocityContextItem(String key, Object item) {
    CONTEXT_ITEMS.put(key, item);
  }

  public static Map<String, Object> defaultVelocityContext() {
    return new HashMap<>(CONTEXT_ITEMS);
  }

  public static Object getConfluenceActionSupport() {
    return new ConfluenceActionSupport();
  }
}

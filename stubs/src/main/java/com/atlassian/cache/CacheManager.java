package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's cache manager: one map cache per name. */
public class CacheManager {
  private final Map<String, Cache> caches = new ConcurrentHashMap<>();

  public Cache getCache(String name) {
    return caches.computeIfAbsent(name, key -> new Cache());
  }
}

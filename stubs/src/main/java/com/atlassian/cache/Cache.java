package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's cache: a map. */
public class Cache {
  /**
   * Entries never expire or get evicted in this stub, unlike host caches built with expiry or size
   * limits.
   */
  private final Map<Object, Object> entries = new ConcurrentHashMap<>();

  public Object get(Object key) {
    return entries.get(key);
  }

  public void put(Object key, Object value) {
    entries.put(key, value);
  }

  public void removeAll() {
    entries.clear();
  }
}

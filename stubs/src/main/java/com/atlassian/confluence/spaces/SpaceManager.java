package com.atlassian.confluence.spaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's space directory, kept in memory. */
public class SpaceManager {
  private final Map<String, Space> spaces = new ConcurrentHashMap<>();

  public Space getSpace(String key) {
    return key == null ? null : spaces.get(key);
  }

  public Space createSpace(String key, String name) {
    return spaces.computeIfAbsent(key, k -> new Space(key, name));
  }
}

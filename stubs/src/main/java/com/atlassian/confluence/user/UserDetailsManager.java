package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's user profile properties, kept in memory. */
public class UserDetailsManager {
  private final Map<String, String> properties = new ConcurrentHashMap<>();

  public String getStringProperty(User user, String key) {
    return properties.get(user.getName() + "/" + key);
  }

  public void setStringProperty(User user, String key, String value) {
    properties.put(user.getName() + "/" + key, value);
  }
}

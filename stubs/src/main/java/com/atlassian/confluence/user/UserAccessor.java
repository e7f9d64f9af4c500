package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's user directory: users kept in memory with preferences and pictures. */
public class UserAccessor {
  private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<>();
  private final Map<String, ConfluenceUserPreferences> preferences = new ConcurrentHashMap<>();
  private final Map<String, ProfilePictureInfo> pictures = new ConcurrentHashMap<>();
  private final Set<String> deactivated = ConcurrentHashMap.newKeySet();

  /** Adds a user whose key is its name. */
  public ConfluenceUser addUser(String name, String fullName, String email, TimeZone timeZone, String picturePath) {
    ConfluenceUser user = new ConfluenceUser(new UserKey(name), name, fullName, email);
    users.put(name, user);
    preferences.put(name, new ConfluenceUserPreferences(timeZone));
    pictures.put(name, new ProfilePictureInfo(picturePath));
    return user;
  }

  public void deactivateUser(User user) {
    deactivated.add(user.getName());
  }

  public Collection<ConfluenceUser> getUsers() {
    return users.values();
  }

  public ConfluenceUser getUserByName(String name) {
    return name == null ? null : users.get(name);
  }

  public ConfluenceUser getUserByKey(UserKey key) {
    return users.values().stream().filter(user -> user.getKey().equals(key)).findFirst().orElse(null);
  }

  public boolean exists(String name) {
    return users.containsKey(name);
  }

  public boolean isDeactivated(User user) {
    return deactivated.contains(user.getName());
  }

  public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
    return user == null ? null : preferences.get(user.getName());
  }

  public ProfilePictureInfo getUserProfilePicture(User user) {
    // An unknown user gives null and a null user throws here, unlike Confluence, which gives the
    // default picture.
    return pictures.get(user.getName());
  }
}

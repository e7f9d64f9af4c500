package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

/** Stand-in for the host's user with its stable key. */
public class ConfluenceUser extends User {
  private final UserKey key;

  public ConfluenceUser(UserKey key, String name, String fullName, String email) {
    super(name, fullName, email);
    this.key = key;
  }

  public UserKey getKey() {
    return key;
  }
}

package com.atlassian.confluence.security;

import com.atlassian.user.User;

import java.util.Set;

/** Stand-in for the host's permission manager: who administers the site. */
public class PermissionManager {
  private final Set<String> administrators;

  public PermissionManager(Set<String> administrators) {
    this.administrators = administrators;
  }

  public boolean isConfluenceAdministrator(User user) {
    return user != null && administrators.contains(user.getName());
  }
}

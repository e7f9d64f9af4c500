package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's space permissions: grants kept in memory; site administrators hold every permission. */
public class SpacePermissionManager {
  private final Set<List<Object>> grants = ConcurrentHashMap.newKeySet();
  private final PermissionManager permissionManager;

  public SpacePermissionManager(PermissionManager permissionManager) {
    this.permissionManager = permissionManager;
  }

  public boolean hasPermission(String permission, Space space, User user) {
    // A null user is always refused here, unlike Confluence, which checks the anonymous grants
    // when the user is null.
    return user != null && (permissionManager.isConfluenceAdministrator(user)
        || grants.contains(Arrays.asList(permission, space, user.getName())));
  }

  public void grantPermission(String permission, Space space, User user) {
    grants.add(Arrays.asList(permission, space, user.getName()));
  }
}

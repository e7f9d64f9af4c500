package com.atlassian.user;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.search.page.Pager;

import java.util.stream.Collectors;

/** Stand-in for the host's user manager: lists the names of the user directory. */
public class UserManager {
  private final UserAccessor userAccessor;

  public UserManager(UserAccessor userAccessor) {
    this.userAccessor = userAccessor;
  }

  public Pager<String> getUserNames() throws EntityException {
    return new Pager<>(userAccessor.getUsers().stream().map(User::getName).sorted().collect(Collectors.toList()));
  }
}

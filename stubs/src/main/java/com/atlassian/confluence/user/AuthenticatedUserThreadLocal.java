package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** Stand-in for the host's record of the user logged in on this thread. */
public class AuthenticatedUserThreadLocal {
  private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

  public static ConfluenceUser get() {
    return USER.get();
  }

  public static User getUser() {
    return USER.get();
  }

  public static void set(ConfluenceUser user) {
    USER.set(user);
  }
}

package com.atlassian.user;

import java.security.Principal;

/** Stand-in for the host's user. */
public class User implements Principal {
  private final String name;
  private final String fullName;
  private final String email;

  /**
   * The library's User is an interface; this stub is a class holding three fixed values.
   */
  public User(String name, String fullName, String email) {
    this.name = name;
    this.fullName = fullName;
    this.email = email;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }
}

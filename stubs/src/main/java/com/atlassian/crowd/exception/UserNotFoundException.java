package com.atlassian.crowd.exception;

/** Stand-in for the host's unknown-user failure; its message is the user name. */
public class UserNotFoundException extends Exception {
  public UserNotFoundException(String userName) {
    super(userName);
  }
}

package com.atlassian.sal.api.user;

import lombok.Value;

/** Stand-in for the host's user key; toString() gives the same string as getStringValue(). */
@Value
public class UserKey {
  String stringValue;

  @Override
  public String toString() {
    return stringValue;
  }
}

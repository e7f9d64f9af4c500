package com.atlassian.fugue;

/** Stand-in for the host's optional value type. */
public interface Maybe<T> {
  boolean isDefined();

  T get();
}

package com.atlassian.fugue;

import java.util.NoSuchElementException;

/** Stand-in for the host's optional value: get() on none throws NoSuchElementException. */
public final class Option<T> implements Maybe<T> {
  private static final Option<?> NONE = new Option<>(null);
  private final T value;

  private Option(T value) {
    this.value = value;
  }

  public static <T> Option<T> some(T value) {
    // Accepts null, unlike Fugue, whose some(null) throws NullPointerException.
    return new Option<>(value);
  }

  @SuppressWarnings("unchecked")
  public static <T> Option<T> none() {
    return (Option<T>) NONE;
  }

  @Override
  public boolean isDefined() {
    return this != NONE;
  }

  @Override
  public T get() {
    if (this == NONE) {
      throw new NoSuchElementException();
    }
    return value;
  }
}

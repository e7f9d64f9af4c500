package com.atlassian.soy.renderer;

/** Stand-in for the host's template rendering failure. */
public class SoyException extends Exception {
  public SoyException(String message) {
    super(message);
  }
}

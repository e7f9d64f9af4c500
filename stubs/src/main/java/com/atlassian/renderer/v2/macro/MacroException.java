package com.atlassian.renderer.v2.macro;

/** Stand-in for the old renderer's macro failure. */
public class MacroException extends Exception {
  public MacroException(Throwable cause) {
    super(cause);
  }
}

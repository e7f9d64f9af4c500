package com.atlassian.confluence.macro;

/** Stand-in for the host's macro failure. */
public class MacroExecutionException extends Exception {
}

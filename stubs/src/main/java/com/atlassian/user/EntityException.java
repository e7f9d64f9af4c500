package com.atlassian.user;

/** Stand-in for the host's user directory failure. */
public class EntityException extends Exception {
}

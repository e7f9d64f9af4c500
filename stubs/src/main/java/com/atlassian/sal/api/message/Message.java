package com.atlassian.sal.api.message;

/** Stand-in for the host's message type that upgrade tasks may return. */
public interface Message {
}

package com.atlassian.confluence.core;

import lombok.Value;

/** Stand-in for the host's wrapper of a user's time zone. */
@Value
public class TimeZone {
  java.util.TimeZone wrappedTimeZone;
}

package com.atlassian.confluence.spaces;

import lombok.Value;

/** Stand-in for the host's space. */
@Value
public class Space {
  String key;
  String name;
}

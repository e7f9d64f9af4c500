package com.atlassian.confluence.core;

import lombok.Data;

/** Stand-in for the host's content: an id and a title. */
@Data
public class ContentEntityObject {
  private long id;
  private String title;

  public String getIdAsString() {
    return String.valueOf(id);
  }
}

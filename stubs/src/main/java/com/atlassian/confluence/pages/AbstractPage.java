package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the host's page or blog post: content that lives in a space. */
@Getter
@Setter
public abstract class AbstractPage extends ContentEntityObject {
  private Space space;

  public String getSpaceKey() {
    return space == null ? null : space.getKey();
  }
}

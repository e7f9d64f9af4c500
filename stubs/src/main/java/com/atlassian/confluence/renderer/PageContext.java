package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;

/** Stand-in for the host's render context of a page: the content being rendered and its space. */
public class PageContext extends RenderContext {
  private final ContentEntityObject entity;

  public PageContext(ContentEntityObject entity) {
    this.entity = entity;
  }

  public ContentEntityObject getEntity() {
    return entity;
  }

  public String getSpaceKey() {
    return entity instanceof AbstractPage ? ((AbstractPage) entity).getSpaceKey() : null;
  }
}

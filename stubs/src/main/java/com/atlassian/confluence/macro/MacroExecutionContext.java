package com.atlassian.confluence.macro;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

/** Stand-in for the host's context of a macro run: the page context and its content. */
public class MacroExecutionContext {
  private final PageContext pageContext;

  public MacroExecutionContext(PageContext pageContext) {
    this.pageContext = pageContext;
  }

  public ContentEntityObject getContent() {
    return pageContext.getEntity();
  }

  public PageContext getPageContext() {
    return pageContext;
  }
}

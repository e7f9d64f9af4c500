package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;

/** Stand-in for the host's page manager over the same in-memory content store. */
public class PageManager extends ContentEntityManager {
  public AbstractPage getAbstractPage(long id) {
    ContentEntityObject content = getById(id);
    return content instanceof AbstractPage ? (AbstractPage) content : null;
  }
}

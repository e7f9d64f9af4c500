package com.atlassian.confluence.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host's content store, kept in memory; new content gets the next id. */
public class ContentEntityManager {
  private final Map<Long, ContentEntityObject> contents = new ConcurrentHashMap<>();
  private final AtomicLong lastId = new AtomicLong(1000);

  public ContentEntityObject getById(long id) {
    return contents.get(id);
  }

  public void saveContentEntity(ContentEntityObject content) {
    if (content.getId() == 0) {
      content.setId(lastId.incrementAndGet());
    }
    contents.put(content.getId(), content);
  }
}

package com.atlassian.webresource.api.assembler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's page builder: records the web resources a page requires. */
public class PageBuilderService {
  private final Set<String> requiredResources = ConcurrentHashMap.newKeySet();

  public PageBuilderService assembler() {
    return this;
  }

  public PageBuilderService resources() {
    return this;
  }

  public PageBuilderService requireWebResource(String moduleKey) {
    requiredResources.add(moduleKey);
    return this;
  }

  public Set<String> getRequiredResources() {
    return requiredResources;
  }
}

package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import java.util.Map;

/** Stand-in for the host's base of display conditions, which add-ons extend. */
public abstract class BaseConfluenceCondition {
  public void init(Map<String, String> params) {
  }

  public boolean shouldDisplay(Map<String, Object> context) {
    return shouldDisplay(new WebInterfaceContext());
  }

  protected abstract boolean shouldDisplay(WebInterfaceContext context);
}

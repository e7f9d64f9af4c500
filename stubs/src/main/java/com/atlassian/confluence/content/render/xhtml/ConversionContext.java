package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's conversion context: the render context and the properties the host sets. */
public class ConversionContext {
  private final RenderContext renderContext;
  private final Map<String, Object> properties = new HashMap<>();

  public ConversionContext(RenderContext renderContext) {
    this.renderContext = renderContext;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public String getPropertyAsString(String name) {
    Object value = properties.get(name);
    return value == null ? null : value.toString();
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public ContentEntityObject getEntity() {
    return renderContext instanceof PageContext ? ((PageContext) renderContext).getEntity() : null;
  }

  public String getSpaceKey() {
    return renderContext instanceof PageContext ? ((PageContext) renderContext).getSpaceKey() : null;
  }
}

package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

/** Stand-in for the host's default conversion context around a render context. */
public class DefaultConversionContext extends ConversionContext {
  public DefaultConversionContext(RenderContext renderContext) {
    super(renderContext);
  }
}

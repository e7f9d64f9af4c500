package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/** Stand-in for the host's contract of a macro with an editor placeholder, which add-ons implement. */
public interface EditorImagePlaceholder {
  ImagePlaceholder getImagePlaceholder(Map<String, String> parameters, ConversionContext context);
}

package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/** Stand-in for the host's macro contract, which add-ons implement. */
public interface Macro {
  String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

  BodyType getBodyType();

  OutputType getOutputType();

  enum BodyType {
    NONE
  }

  enum OutputType {
    BLOCK, INLINE
  }
}

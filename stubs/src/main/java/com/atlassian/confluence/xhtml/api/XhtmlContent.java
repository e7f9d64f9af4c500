package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

/**
 * Stand-in for the host's storage-format converter. It renders no view: it answers with the
 * storage markup it was given, so a result shows what the add-on built.
 */
public class XhtmlContent {
  public String convertStorageToView(String storage, ConversionContext conversionContext) {
    return storage;
  }
}

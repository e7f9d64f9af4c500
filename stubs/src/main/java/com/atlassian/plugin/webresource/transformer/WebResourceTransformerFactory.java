package com.atlassian.plugin.webresource.transformer;

/** Stand-in for the host's contract of a transformer factory, which add-ons implement. */
public interface WebResourceTransformerFactory {
  TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters);

  UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters);
}

package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.webresource.url.UrlBuilder;

/** Stand-in for the host's contract of a transformer's URL contribution, which add-ons implement. */
public interface TransformerUrlBuilder {
  void addToUrl(UrlBuilder urlBuilder);
}

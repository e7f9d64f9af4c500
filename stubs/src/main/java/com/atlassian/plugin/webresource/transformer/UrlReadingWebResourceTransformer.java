package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;

/** Stand-in for the host's contract of a resource transformer, which add-ons implement. */
public interface UrlReadingWebResourceTransformer {
  DownloadableResource transform(TransformableResource transformableResource, QueryParams params);
}

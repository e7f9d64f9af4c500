package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

/** Stand-in for the host's resource on its way through the transformers. */
public class TransformableResource {
  private final DownloadableResource nextResource;

  public TransformableResource(DownloadableResource nextResource) {
    this.nextResource = nextResource;
  }

  public DownloadableResource nextResource() {
    return nextResource;
  }
}

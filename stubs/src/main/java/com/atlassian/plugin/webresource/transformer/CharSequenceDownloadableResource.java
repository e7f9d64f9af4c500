/*
 * Only streaming is imitated; the library's downloadable resources also serve HTTP requests and
 * report a content type.
 */
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Stand-in for the host's base of text transformers: streams the original resource's text transformed. */
public abstract class CharSequenceDownloadableResource implements DownloadableResource {
  private final DownloadableResource originalResource;

  protected CharSequenceDownloadableResource(DownloadableResource originalResource) {
    this.originalResource = originalResource;
  }

  protected abstract CharSequence transform(CharSequence original);

  @Override
  public void streamResource(OutputStream out) throws IOException {
    ByteArrayOutputStream original = new ByteArrayOutputStream();
    originalResource.streamResource(original);
    out.write(transform(original.toString(StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8));
  }
}

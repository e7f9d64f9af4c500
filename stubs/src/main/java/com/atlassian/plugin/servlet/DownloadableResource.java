package com.atlassian.plugin.servlet;

import java.io.IOException;
import java.io.OutputStream;

/** Stand-in for the host's downloadable web resource: writes its content. */
public interface DownloadableResource {
  void streamResource(OutputStream out) throws IOException;
}

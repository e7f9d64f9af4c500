package com.atlassian.confluence.macro;

/** Stand-in for the host's editor placeholder image of a macro. */
public interface ImagePlaceholder {
  String getUrl();
}

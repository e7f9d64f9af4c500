package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;

import lombok.Value;

/** Stand-in for the host's placeholder image: its URL, whether the URL is relative, and its size. */
@Value
public class DefaultImagePlaceholder implements ImagePlaceholder {
  String url;
  boolean relative;
  ImageDimensions dimensions;
}

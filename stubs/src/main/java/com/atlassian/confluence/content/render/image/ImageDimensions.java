package com.atlassian.confluence.content.render.image;

import lombok.Value;

/** Stand-in for the host's image size. */
@Value
public class ImageDimensions {
  int width;
  int height;
}

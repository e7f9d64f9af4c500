package com.atlassian.renderer.v2;

/** Stand-in for the old renderer's render modes. */
public enum RenderMode {
  NO_RENDER
}

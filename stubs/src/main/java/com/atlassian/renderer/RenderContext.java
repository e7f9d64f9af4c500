package com.atlassian.renderer;

/** Stand-in for the host's render context of the old renderer. */
public class RenderContext {
}

package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Stand-in for the host's velocity helper, rendering with Apache Velocity. */
public class VelocityUtils {
  private static final VelocityEngine ENGINE = new VelocityEngine();

  static {
    ENGINE.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
    ENGINE.init();
  }

  public static String getRenderedContent(CharSequence template, Map<String, Object> context) {
    StringWriter out = new StringWriter();
    // Renders with a bare engine, without the macro libraries that Confluence's configured
    // Velocity engine loads.
    ENGINE.evaluate(new VelocityContext(context), out, "template", template.toString());
    return out.toString();
  }
}

package com.atlassian.soy.renderer;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host's template renderer. It renders no template: it answers with the template
 * key and the data it was given, so a result shows what the add-on computed.
 */
public class SoyTemplateRenderer {
  public String render(String moduleKey, String templateName, Map<String, Object> data) throws SoyException {
    return moduleKey + "/" + templateName + " " + new TreeMap<>(data);
  }
}

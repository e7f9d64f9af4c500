package com.atlassian.confluence.util;

import org.apache.commons.lang.StringEscapeUtils;

/** Stand-in for the host's HTML helper. */
public class HtmlUtil {
  public static String htmlEncode(String text) {
    return text == null ? "" : StringEscapeUtils.escapeHtml(text).replace("'", "&#39;");
  }
}

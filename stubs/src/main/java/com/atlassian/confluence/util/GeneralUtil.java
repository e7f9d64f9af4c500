package com.atlassian.confluence.util;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.spring.container.ContainerManager;

/** Stand-in for the host's general helpers. */
public class GeneralUtil {

  public static Settings getGlobalSettings() {
    return ((SettingsManager) ContainerManager.getComponent("settingsManager")).getGlobalSettings();
  }

  public static String htmlEncode(String text) {
    return HtmlUtil.htmlEncode(text);
  }

  /** Keeps the first letter of the address and of its domain: "alice@example.org" gives "a****@e******.org". */
  public static String alwaysMaskEmail(String email) {
    return email.replaceAll("(?<=[^@.])[^@.]", "*");
  }
}

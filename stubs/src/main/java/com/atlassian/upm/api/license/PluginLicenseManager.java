package com.atlassian.upm.api.license;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.entity.PluginLicense;

/**
 * Stand-in for the licence server: it knows the add-on's key but never holds a licence for it, so
 * it always answers "no valid licence".
 */
public class PluginLicenseManager {
  private final String pluginKey;

  public PluginLicenseManager(String pluginKey) {
    this.pluginKey = pluginKey;
  }

  public String getPluginKey() {
    return pluginKey;
  }

  public Option<PluginLicense> getLicense() {
    return Option.none();
  }
}

package com.atlassian.plugin.webresource;

import com.atlassian.confluence.setup.settings.SettingsManager;

import java.net.URI;

/** Stand-in for the host's web resource URL provider: the base URL, absolute or as a path. */
public class WebResourceUrlProvider {
  private final SettingsManager settingsManager;

  public WebResourceUrlProvider(SettingsManager settingsManager) {
    this.settingsManager = settingsManager;
  }

  public String getBaseUrl(UrlMode urlMode) {
    String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
    return urlMode == UrlMode.ABSOLUTE ? baseUrl : URI.create(baseUrl).getPath();
  }
}

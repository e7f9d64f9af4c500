package com.atlassian.confluence.setup.settings;

/** Stand-in for the host's settings manager. */
public class SettingsManager {
  private final Settings globalSettings;

  public SettingsManager(Settings globalSettings) {
    this.globalSettings = globalSettings;
  }

  public Settings getGlobalSettings() {
    return globalSettings;
  }
}

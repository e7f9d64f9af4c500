package com.atlassian.confluence.setup;

/** Stand-in for the host's bootstrap manager: the host's build number. */
public class BootstrapManager {
  private final String buildNumber;

  public BootstrapManager(String buildNumber) {
    this.buildNumber = buildNumber;
  }

  public String getBuildNumber() {
    return buildNumber;
  }
}

package com.atlassian.confluence.setup.settings;

import java.util.TimeZone;

import lombok.Data;

/** Stand-in for the host's global settings. */
@Data
public class Settings {
  private String baseUrl;
  private String emailAddressVisibility;
  private TimeZone timeZone = TimeZone.getDefault();
}

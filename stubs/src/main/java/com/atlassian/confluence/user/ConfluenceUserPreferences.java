package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;

/** Stand-in for the host's user preferences: the user's time zone. */
public class ConfluenceUserPreferences {
  private final TimeZone timeZone;

  /**
   * The time zone is fixed when this is built, whereas the host's preferences read the user's
   * stored setting.
   */
  public ConfluenceUserPreferences(java.util.TimeZone timeZone) {
    this.timeZone = new TimeZone(timeZone);
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
    return new DateFormatter(timeZone.getWrappedTimeZone(), formatSettingsManager, localeManager);
  }
}

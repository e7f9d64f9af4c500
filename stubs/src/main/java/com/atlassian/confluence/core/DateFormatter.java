package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Stand-in for the host's date formatter: the site's date format in a time zone. */
public class DateFormatter {
  private final SimpleDateFormat format;

  public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
    format = new SimpleDateFormat(formatSettingsManager.getDateFormat(), localeManager.getSiteDefaultLocale());
    format.setTimeZone(timeZone);
  }

  public String format(Date date) {
    return format.format(date);
  }
}

package com.atlassian.confluence.languages;

import java.util.Locale;

/** Stand-in for the host's locale manager: the site's locale. */
public class LocaleManager {
  public Locale getSiteDefaultLocale() {
    return Locale.ENGLISH;
  }
}

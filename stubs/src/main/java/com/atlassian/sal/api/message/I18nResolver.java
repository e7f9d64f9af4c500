package com.atlassian.sal.api.message;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the host's i18n resolver: looks the key up in the add-ons' i18n bundles and formats
 * it with MessageFormat; an unknown key comes back as itself.
 */
public class I18nResolver {
  private final List<String> bundleNames;

  public I18nResolver(List<String> bundleNames) {
    this.bundleNames = bundleNames;
  }

  public String getText(String key, Object... arguments) {
    for (String bundleName : bundleNames) {
      try {
        return MessageFormat.format(ResourceBundle.getBundle(bundleName, Locale.ROOT).getString(key), arguments);
      } catch (MissingResourceException e) {
        // try the next bundle
      }
    }
    return key;
  }
}

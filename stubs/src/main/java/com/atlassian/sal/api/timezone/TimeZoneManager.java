package com.atlassian.sal.api.timezone;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;

import java.util.TimeZone;

/** Stand-in for the host's time zone manager: the logged-in user's time zone. */
public class TimeZoneManager {
  private final UserAccessor userAccessor;

  /**
   * SAL's TimeZoneManager is an interface; this stub is a class reading the host's user
   * preferences.
   */
  public TimeZoneManager(UserAccessor userAccessor) {
    this.userAccessor = userAccessor;
  }

  public TimeZone getUserTimeZone() {
    ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(AuthenticatedUserThreadLocal.get());
    return preferences == null ? TimeZone.getDefault() : preferences.getTimeZone().getWrappedTimeZone();
  }
}

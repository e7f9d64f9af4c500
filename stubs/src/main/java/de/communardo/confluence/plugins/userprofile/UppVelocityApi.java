package de.communardo.confluence.plugins.userprofile;

import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.user.User;

/**
 * Stand-in for the User Profile app's velocity API: reads a user's profile property (null when
 * unset) from the host's user profile properties.
 */
public class UppVelocityApi {
  private final UserDetailsManager userDetailsManager;

  public UppVelocityApi(UserDetailsManager userDetailsManager) {
    this.userDetailsManager = userDetailsManager;
  }

  public String getProperty(User user, String propertyName) {
    return userDetailsManager.getStringProperty(user, propertyName);
  }
}

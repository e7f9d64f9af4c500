package com.atlassian.plugins.rest.common.security;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.security.Principal;

/** Stand-in for the host's REST authentication context: the user of the current request. */
public class AuthenticationContext {
  public Principal getPrincipal() {
    return AuthenticatedUserThreadLocal.get();
  }
}

package com.atlassian.struts.xsrf;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** Stand-in for the host's XSRF token source: one random token per session, kept in the session. */
public class SimpleXsrfTokenGenerator {
  private static final String TOKEN_ATTRIBUTE = "xsrf.token";

  public String generateToken(HttpServletRequest request) {
    HttpSession session = request.getSession();
    String token = (String) session.getAttribute(TOKEN_ATTRIBUTE);
    if (token == null) {
      token = UUID.randomUUID().toString();
      session.setAttribute(TOKEN_ATTRIBUTE, token);
    }
    return token;
  }
}

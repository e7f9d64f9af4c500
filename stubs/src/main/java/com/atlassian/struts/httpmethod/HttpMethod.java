package com.atlassian.struts.httpmethod;

/** Stand-in for the host's HTTP methods a screen may be called with. */
public enum HttpMethod {
  GET,
  POST
}

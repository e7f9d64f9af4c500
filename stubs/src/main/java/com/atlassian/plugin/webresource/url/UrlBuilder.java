package com.atlassian.plugin.webresource.url;

/** Stand-in for the host's resource URL builder; the add-ons add nothing to it. */
public class UrlBuilder {
}

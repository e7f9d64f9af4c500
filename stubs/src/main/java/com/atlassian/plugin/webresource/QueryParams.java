package com.atlassian.plugin.webresource;

/** Stand-in for the host's query parameters of a resource URL; the add-ons read none. */
public class QueryParams {
}

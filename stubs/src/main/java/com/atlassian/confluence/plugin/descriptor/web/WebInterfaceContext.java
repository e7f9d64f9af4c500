package com.atlassian.confluence.plugin.descriptor.web;

/** Stand-in for the host's context of a web item or section being shown; the add-ons read nothing of it. */
public class WebInterfaceContext {
}

package com.atlassian.confluence.compat.setup.xstream;

/** Stand-in for the host's XStream manager of the compat library; the add-ons only create it. */
public class XStreamManagerCompat {
}

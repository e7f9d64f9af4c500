package com.atlassian.confluence.util.breadcrumbs;

/** Stand-in for the host's breadcrumb: the trail the host shows above a screen. */
public class Breadcrumb {
}

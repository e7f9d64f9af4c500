package com.atlassian.confluence.pages;

/** Stand-in for the host's page. */
public class Page extends AbstractPage {
}

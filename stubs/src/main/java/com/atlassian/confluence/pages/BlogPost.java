package com.atlassian.confluence.pages;

/** Stand-in for the host's blog post. */
public class BlogPost extends AbstractPage {
}

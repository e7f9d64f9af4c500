package com.atlassian.confluence.util.breadcrumbs;

/** Stand-in for the host's mark of a screen that gives its own breadcrumb. */
public interface BreadcrumbAware {
  Breadcrumb getBreadcrumb();
}

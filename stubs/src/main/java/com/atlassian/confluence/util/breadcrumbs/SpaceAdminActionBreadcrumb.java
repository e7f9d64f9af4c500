package com.atlassian.confluence.util.breadcrumbs;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Stand-in for the host's breadcrumb of a screen under a space's administration: the screen and its space. */
@Getter
@RequiredArgsConstructor
public class SpaceAdminActionBreadcrumb extends Breadcrumb {
  private final ConfluenceActionSupport action;
  private final Space space;
}

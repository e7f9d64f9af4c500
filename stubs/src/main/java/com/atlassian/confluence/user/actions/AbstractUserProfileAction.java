package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/** Stand-in for the host's base of the user profile screens. */
public class AbstractUserProfileAction extends ConfluenceActionSupport {
}

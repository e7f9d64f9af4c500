package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's mark of a method whose result is HTML that templates need not escape. */
@Retention(RetentionPolicy.RUNTIME)
public @interface HtmlSafe {
}

package com.atlassian.confluence.api.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's marker of REST models the host may enrich; the stand-in host does not. */
@Retention(RetentionPolicy.RUNTIME)
public @interface RestEnrichable {
}

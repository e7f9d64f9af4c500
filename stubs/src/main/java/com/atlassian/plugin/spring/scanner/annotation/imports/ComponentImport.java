package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's mark of a component imported from the host. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}

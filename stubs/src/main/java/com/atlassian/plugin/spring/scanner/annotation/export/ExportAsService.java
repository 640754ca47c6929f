// Stands in for the Bitbucket host's API type com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a component the host registers as a service (a {@code LifecycleAware} one is started).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {
}

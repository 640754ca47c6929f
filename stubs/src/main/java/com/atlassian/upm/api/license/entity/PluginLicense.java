// Stands in for the Bitbucket host's API type com.atlassian.upm.api.license.entity.PluginLicense.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/**
 * A plug-in's licence.
 */
public interface PluginLicense {

    boolean isActive();

    boolean isValid();

    Option<LicenseError> getError();
}

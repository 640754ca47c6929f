// Stands in for the Bitbucket host's API type com.atlassian.upm.api.license.PluginLicenseManager.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * The licence of the plug-in that asks.
 */
public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();
}

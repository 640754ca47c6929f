// Stands in for the Bitbucket host's API type com.atlassian.upm.api.license.PluginLicenseEventRegistry.
package com.atlassian.upm.api.license;

/**
 * Objects whose {@code @EventListener} methods receive the plug-in's licence events.
 */
public interface PluginLicenseEventRegistry {

    void register(Object listener);

    void unregister(Object listener);
}

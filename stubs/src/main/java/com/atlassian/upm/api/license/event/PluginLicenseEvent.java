// Stands in for the Bitbucket host's API type com.atlassian.upm.api.license.event.PluginLicenseEvent.
package com.atlassian.upm.api.license.event;

/**
 * The plug-in's licence changed.
 */
public abstract class PluginLicenseEvent {
}

// Stands in for the Bitbucket host's API type com.atlassian.sal.api.pluginsettings.PluginSettingsFactory.
package com.atlassian.sal.api.pluginsettings;

/**
 * Hands out the settings of one key.
 */
public interface PluginSettingsFactory {

    PluginSettings createSettingsForKey(String key);
}

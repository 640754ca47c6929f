// Stands in for the Bitbucket host's API type com.atlassian.plugin.Plugin.
package com.atlassian.plugin;

/**
 * A plug-in installed in the host.
 */
public interface Plugin {

    String getKey();

    String getName();

    PluginInformation getPluginInformation();
}

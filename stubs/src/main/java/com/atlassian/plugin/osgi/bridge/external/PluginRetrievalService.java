// Stands in for the Bitbucket host's API type com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService.
package com.atlassian.plugin.osgi.bridge.external;

import com.atlassian.plugin.Plugin;

/**
 * The plug-in that asks.
 */
public interface PluginRetrievalService {

    Plugin getPlugin();
}

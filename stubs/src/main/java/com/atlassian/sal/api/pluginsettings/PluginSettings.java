// Stands in for the Bitbucket host's API type com.atlassian.sal.api.pluginsettings.PluginSettings.
package com.atlassian.sal.api.pluginsettings;

import org.jetbrains.annotations.Nullable;

/**
 * Settings stored under one key.
 */
public interface PluginSettings {

    @Nullable
    Object get(String key);

    @Nullable
    Object put(String key, @Nullable Object value);

    @Nullable
    Object remove(String key);
}

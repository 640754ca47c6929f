// Stands in for the Bitbucket host's API type com.atlassian.plugin.PluginInformation.
package com.atlassian.plugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@code <plugin-info>} of a plug-in's descriptor.
 */
public class PluginInformation {

    private final Map<String, String> parameters;

    public PluginInformation(Map<String, String> parameters) {
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    /**
     * The {@code <param name="...">} values.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }
}

/*
 * Collects the plugin's identity and configured paths once, at construction. The cluster node id,
 * the plugin name and the plugin key come from the Bitbucket services. The properties namespace,
 * the servlet path and the JS view-factory path come from the plugin's parameters, each with a
 * default. Subclasses add the remaining IFwBitbucketAppInfo members.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;

import java.util.Collections;
import java.util.Map;

public abstract class FwBitbucketAppInfo implements IFwBitbucketAppInfo {
    private static final String SERVLET_PATH_KEY = "servlet.path";
    private static final String PROPERTIES_PATH_KEY = "properties.namespace";
    private static final String JS_VIEW_FACTORY_PATH_KEY = "js.viewFactory";

    private final String qualifiedName;
    private final String servletPath;
    private final String propertiesNamespace;
    private final String instanceId;
    private final String displayName;
    private final String jsViewFactoryPath;

    /**
     * The plugin name and key are read directly, while the parameters go through getParameters,
     * which tolerates nulls.
     */
    public FwBitbucketAppInfo(ClusterService clusterService, PluginRetrievalService pluginRetrievalService) {
        instanceId = clusterService.getNodeId();
        displayName = pluginRetrievalService.getPlugin().getName();

        Map<String, String> parameters = getParameters(pluginRetrievalService);

        this.qualifiedName = pluginRetrievalService.getPlugin().getKey();

        propertiesNamespace = parameters.getOrDefault(PROPERTIES_PATH_KEY, "tmatesoft");
        servletPath = parameters.getOrDefault(SERVLET_PATH_KEY, "tmatesoft");
        // With no js.viewFactory parameter and namespace "abc", the path becomes
        // "org/tmatesoft/framework/abc/view/factory".
        jsViewFactoryPath = parameters.getOrDefault(JS_VIEW_FACTORY_PATH_KEY, String.format("org/tmatesoft/framework/%s/view/factory", propertiesNamespace));
    }

    @Override
    public String getQualifiedName() {
        return qualifiedName;
    }

    @Override
    public String getServletPath() {
        return servletPath;
    }

    @Override
    public String getPropertiesNamespace() {
        return propertiesNamespace;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getNodeId() {
        return instanceId;
    }

    @Override
    public String getJSViewFactoryPath() {
        return jsViewFactoryPath;
    }

    /**
     * Returns an empty map if the plugin, its information or its parameter map is null, so callers
     * can always use getOrDefault.
     */
    private static Map<String, String> getParameters(PluginRetrievalService pluginRetrievalService) {
        Plugin plugin = pluginRetrievalService.getPlugin();
        if (plugin == null) {
            return Collections.emptyMap();
        }

        PluginInformation pluginInformation = plugin.getPluginInformation();
        if (pluginInformation == null) {
            return Collections.emptyMap();
        }

        Map<String, String> parameters = pluginInformation.getParameters();
        if (parameters == null) {
            return Collections.emptyMap();
        }

        return parameters;
    }
}

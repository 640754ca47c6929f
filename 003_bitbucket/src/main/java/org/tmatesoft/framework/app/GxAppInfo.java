/*
 * Spring component that gives GxBitbucketAppInfo the host's cluster and plug-in retrieval services
 * and reports the app's own version.
 */
package org.tmatesoft.framework.app;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketAppInfo;
import org.tmatesoft.util.version.GxComponentVersion;

@Component
public class GxAppInfo extends GxBitbucketAppInfo {

    @Autowired
    public GxAppInfo(@ComponentImport ClusterService clusterService,
                     @ComponentImport PluginRetrievalService pluginRetrievalService) {
        super(clusterService, pluginRetrievalService);
    }

    /**
     * The version of the jar holding the app.
     */
    @Override
    protected String computeVersion() {
        // Implementation-Version of GxAppInfo's package, or "unknown" when the package or its
        // manifest has none.
        return GxComponentVersion.getVersion(GxAppInfo.class).toVersionString();
    }

}

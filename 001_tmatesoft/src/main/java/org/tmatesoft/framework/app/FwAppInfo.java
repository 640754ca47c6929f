/*
 * Supplies app information to the framework by passing two host services, the cluster service and
 * the plugin retrieval service, to the base class; this subclass adds no behaviour of its own.
 */
package org.tmatesoft.framework.app;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketAppInfo;

@Component
public class FwAppInfo extends FwBitbucketAppInfo {

    @Autowired
    public FwAppInfo(@ComponentImport ClusterService clusterService,
                     @ComponentImport PluginRetrievalService pluginRetrievalService) {
        super(clusterService, pluginRetrievalService);
    }

}

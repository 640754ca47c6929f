// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.cluster.ClusterService.
package com.atlassian.bitbucket.cluster;

/**
 * This node and the cluster it belongs to.
 */
public interface ClusterService {

    String getNodeId();

    ClusterInformation getInformation();
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.cluster.ClusterInformation.
package com.atlassian.bitbucket.cluster;

import java.util.Set;

/**
 * The nodes of the cluster.
 */
public interface ClusterInformation {

    Set<ClusterNode> getNodes();
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.cluster.ClusterNode.
package com.atlassian.bitbucket.cluster;

/**
 * One node of the cluster.
 */
public interface ClusterNode {

    String getId();
}

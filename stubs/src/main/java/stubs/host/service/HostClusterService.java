// Stands in for the Bitbucket host's ClusterService: a cluster of this one node.
package stubs.host.service;

import com.atlassian.bitbucket.cluster.ClusterInformation;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;

import java.util.Collections;
import java.util.UUID;

/**
 * The host runs as one node; its id is made at random.
 */
public class HostClusterService implements ClusterService {

    private final String nodeId = UUID.randomUUID().toString();

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public ClusterInformation getInformation() {
        ClusterNode node = () -> nodeId;
        return () -> Collections.singleton(node);
    }
}

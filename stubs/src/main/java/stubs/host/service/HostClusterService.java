// Stands in for the Bitbucket host's ClusterService: a cluster of this one node.
package stubs.host.service;

import com.atlassian.bitbucket.cluster.ClusterInformation;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.UUID;

/**
 * The host runs as one node; its id is given or made at random.
 */
public class HostClusterService implements ClusterService {

    private final String nodeId;

    public HostClusterService() {
        this(UUID.randomUUID().toString());
    }

    public HostClusterService(@NotNull String nodeId) {
        this.nodeId = nodeId;
    }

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

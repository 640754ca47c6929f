/*
 * Spring component registered under the bean name "cleanup" that applies cleanup actions to stored
 * scope and job records. A SCOPE_DELETED or SCOPE_MOVED action goes straight to the AO service. A
 * CHECK action compares every stored repository scope record with the repository service and
 * re-enters run with a delete or move action for each mismatch. It then removes RUNNING job
 * records whose node id is not among the current cluster nodes.
 */
package org.tmatesoft.framework.bitbucket.job;

import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOService;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketCleanupAction.Type;
import org.tmatesoft.framework.job.GxJobRecord;
import org.tmatesoft.framework.job.GxJobRunner;
import org.tmatesoft.framework.job.GxJobStatus;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRecord;
import org.tmatesoft.util.event.GxProgressMonitor;

@Component("cleanup")
public class GxBitbucketCleanupJob extends GxJobRunner<GxScopeId, GxBitbucketCleanupAction> {
    private final GxBitbucketAOService aoService;
    private final RepositoryService repositoryService;
    private final ClusterService clusterService;

    @Autowired
    public GxBitbucketCleanupJob(GxBitbucketAOService aoService, RepositoryService repositoryService, ClusterService clusterService) {
        this.aoService = aoService;
        this.repositoryService = repositoryService;
        this.clusterService = clusterService;
    }

    @Override
    public Class<GxBitbucketCleanupAction> getArgumentsType() {
        return GxBitbucketCleanupAction.class;
    }

    public Class<GxScopeId> getScopeType() {
        return GxScopeId.class;
    }

    @Override
    public GxBitbucketCleanupAction getDefaultArguments() {
        // A job started without arguments gets the full CHECK pass.
        return GxBitbucketCleanupAction.check();
    }

    @Override
    protected void run(GxScopeId scope, GxBitbucketCleanupAction action, GxProgressMonitor monitor) {
        // Every action, including each nested run issued from the CHECK branch, requests the lock
        // named after the cleanup job before touching records.
        lock(GxBitbucketJobService.CLEANUP_JOB_NAME, monitor);
        switch (action.getType()) {
            case SCOPE_DELETED:
                aoService.deleteScope(action.getScope());
                break;
            case SCOPE_MOVED:
                aoService.setScopeParent(action.getScope(), action.getNewParent());
                break;
            case CHECK: {
                // scope type 'R' is a repository, 'P' is a project
                Map<Type, List<AbstractMap.SimpleEntry<GxScopeRecord, Repository>>> schedule = aoService.findScopeRecords(r -> r.getScope().getType() == 'R')
                        .map(r -> new AbstractMap.SimpleEntry<>(r, repositoryService.getById(r.getScope().getId())))
                        .collect(Collectors.groupingBy(e -> {
                            // A null lookup means the stored repository id no longer resolves, so
                            // the record is grouped for deletion.
                            if (e.getValue() == null) {
                                return Type.SCOPE_DELETED;
                            }
                            // A stored parent id of 3 for a repository now in project 7 groups the
                            // record as SCOPE_MOVED; records passing both tests land under CHECK
                            // and are left alone.
                            if (e.getValue().getProject().getId() != e.getKey().getParentScope().getId()) {
                                return Type.SCOPE_MOVED;
                            }
                            return Type.CHECK;
                        }));

                // Missing groups fall back to an empty list, so a pass with no deleted or moved
                // repositories issues no nested runs; deletions are handled before moves.
                schedule.getOrDefault(Type.SCOPE_DELETED, Collections.emptyList())
                        .forEach(e -> run(scope, GxBitbucketCleanupAction.scopeDeleted(e.getKey().getScope()), monitor));

                // The new parent is a project scope (type 'P') built from the repository's current
                // project.
                schedule.getOrDefault(Type.SCOPE_MOVED, Collections.emptyList())
                        .forEach(e -> run(scope, GxBitbucketCleanupAction.scopeMoved(e.getKey().getScope(), GxScopeId.of('P', e.getValue().getProject().getId())), monitor));

                // Ids of the nodes the cluster service currently reports.
                Set<String> nodeIds = clusterService.getInformation()
                        .getNodes()
                        .stream()
                        .map(ClusterNode::getId)
                        .collect(Collectors.toSet());
                // Only records that are RUNNING and whose node id is absent from that set are
                // deleted; records in other statuses are kept.
                aoService.findJobRecords(r -> true)
                        .filter(r -> r.getStatus() == GxJobStatus.RUNNING)
                        .filter(r -> !nodeIds.contains(r.getNodeId()))
                        .map(GxJobRecord::getId)
                        .forEach(aoService::deleteJobRecord);
                break;
            }
        }
    }
}

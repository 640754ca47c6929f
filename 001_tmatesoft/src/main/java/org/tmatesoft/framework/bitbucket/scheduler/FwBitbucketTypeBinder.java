/*
 * Defines the Bitbucket scope tree for the scheduler: root above projects, and each project above
 * its repositories. A repository's parent and ancestry are found by looking it up through the
 * repository service. The ancestry test is also handed to the framework as its scope tree order.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;

import java.io.Serializable;
import java.util.function.BiFunction;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.FwTypeBinder;
import org.tmatesoft.framework.scheduler.data.FwScopeData;

public abstract class FwBitbucketTypeBinder extends FwTypeBinder {

    private final RepositoryService repositoryService;

    public FwBitbucketTypeBinder(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public BiFunction<FwScope, FwScope, Boolean> getScopeTreeOrder() {
        return this::isAncestor;
    }

    @Override
    public Class<? extends Serializable> getPayloadType(FwJobDescriptor jobDescriptor) {
        // Only the descriptor named "data" has a payload type, FwScopeData; every other job gets
        // null.
        if ("data".equals(jobDescriptor.getName())) {
            return FwScopeData.class;
        } else {
            return null;
        }
    }

    public FwScope getParent(FwScope scope) {
        // Root and null have no parent, and a project's parent is ROOT.
        if (scope == null || scope.getType() == FwBitbucketScope.Type.ROOT) {
            return null;
        } else if (scope.getType() == FwBitbucketScope.Type.PROJECT) {
            return FwBitbucketScope.ROOT;
        } else {
            // Any other type is treated as a repository; its id is cast to int for the lookup, and
            // a repository that no longer exists has no parent.
            Repository repository = repositoryService.getById((int) scope.getId());
            if (repository != null) {
                Project project = repository.getProject();
                return new FwScope(FwBitbucketScope.Type.PROJECT, project.getId());
            }
            return null;
        }
    }

    /**
     * Is true only for root over any non-root scope and for a project over a repository in it:
     * e.g. project 5 over repository 12 is true when repository 12's project has id 5;
     * project-over-project, repository-over-anything and missing repositories give false.
     */
    public boolean isAncestor(FwScope ancestor, FwScope child) {
        if (ancestor.getType() == FwBitbucketScope.Type.ROOT) {
            return child.getType() != FwBitbucketScope.Type.ROOT;
        } else if (ancestor.getType() == FwBitbucketScope.Type.PROJECT && child.getType() == FwBitbucketScope.Type.REPOSITORY) {
            int projectId = (int) ancestor.getId();
            int repositoryId = (int) child.getId();

            Repository repository = repositoryService.getById(repositoryId);
            if (repository != null) {
                return repository.getProject().getId() == projectId;
            }
        }
        return false;
    }
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.RefService.
package com.atlassian.bitbucket.repository;

import org.jetbrains.annotations.Nullable;

/**
 * Refs of repositories.
 */
public interface RefService {

    @Nullable
    Ref resolveRef(ResolveRefRequest request);

    /**
     * @throws NoDefaultBranchException when the repository has none
     */
    Branch getDefaultBranch(Repository repository);
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.RepositoryService.
package com.atlassian.bitbucket.repository;

import org.jetbrains.annotations.Nullable;

/**
 * Looks repositories up.
 */
public interface RepositoryService {

    @Nullable
    Repository getById(int id);

    @Nullable
    Repository getBySlug(String projectKey, String slug);
}

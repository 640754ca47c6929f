// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.event.repository.AbstractRepositoryRefsChangedEvent.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

/**
 * Refs of a repository changed (a push, a branch made or deleted).
 */
public abstract class AbstractRepositoryRefsChangedEvent {

    private final Repository repository;

    protected AbstractRepositoryRefsChangedEvent(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}

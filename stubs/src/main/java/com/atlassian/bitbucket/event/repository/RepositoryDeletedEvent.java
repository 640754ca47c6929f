// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

/**
 * A repository was deleted.
 */
public class RepositoryDeletedEvent {

    private final Repository repository;

    public RepositoryDeletedEvent(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.event.repository.RepositoryModifiedEvent.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

/**
 * A repository changed; the repository is its new value.
 */
public class RepositoryModifiedEvent {

    private final Repository oldValue;
    private final Repository newValue;

    public RepositoryModifiedEvent(Repository oldValue, Repository newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Repository getRepository() {
        return newValue;
    }

    public Repository getOldValue() {
        return oldValue;
    }

    public Repository getNewValue() {
        return newValue;
    }

    /**
     * Whether the repository went to another project.
     */
    public boolean isMoved() {
        return oldValue.getProject().getId() != newValue.getProject().getId();
    }
}

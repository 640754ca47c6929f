// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.Repository.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;
import org.jetbrains.annotations.Nullable;

/**
 * A repository of the host.
 */
public interface Repository {

    int getId();

    String getSlug();

    String getName();

    @Nullable
    String getDescription();

    Project getProject();

    State getState();

    String getStatusMessage();

    boolean isPublic();

    enum State {
        AVAILABLE,
        INITIALISATION_FAILED,
        INITIALISING,
        OFFLINE
    }
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.event.project.ProjectAvatarUpdatedEvent.
package com.atlassian.bitbucket.event.project;

import com.atlassian.bitbucket.project.Project;

/**
 * A project's avatar changed.
 */
public class ProjectAvatarUpdatedEvent {

    private final Project project;

    public ProjectAvatarUpdatedEvent(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}

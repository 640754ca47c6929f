// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.event.project.ProjectModifiedEvent.
package com.atlassian.bitbucket.event.project;

import com.atlassian.bitbucket.project.Project;

/**
 * A project changed; the project is its new value.
 */
public class ProjectModifiedEvent {

    private final Project oldValue;
    private final Project newValue;

    public ProjectModifiedEvent(Project oldValue, Project newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Project getProject() {
        return newValue;
    }

    public Project getOldValue() {
        return oldValue;
    }

    public Project getNewValue() {
        return newValue;
    }
}

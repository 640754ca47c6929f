// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.project.Project.
package com.atlassian.bitbucket.project;

/**
 * A project of the host.
 */
public interface Project {

    int getId();

    String getKey();

    String getName();

    String getDescription();

    boolean isPublic();

    ProjectType getType();
}

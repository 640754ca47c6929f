// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.project.ProjectType.
package com.atlassian.bitbucket.project;

/**
 * The kind of a project.
 */
public enum ProjectType {
    NORMAL,
    PERSONAL
}

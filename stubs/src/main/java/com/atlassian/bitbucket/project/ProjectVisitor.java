// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.project.ProjectVisitor.
package com.atlassian.bitbucket.project;

/**
 * Visits a project.
 */
public interface ProjectVisitor<T> {
}

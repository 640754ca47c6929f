// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.event.repository.AbstractRepositoryRefsChangedEvent.
package com.atlassian.bitbucket.event.repository;

/**
 * Refs of a repository changed (a push, a branch made or deleted).
 */
public abstract class AbstractRepositoryRefsChangedEvent {
}

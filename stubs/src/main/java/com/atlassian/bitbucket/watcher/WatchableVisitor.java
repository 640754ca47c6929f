// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.watcher.WatchableVisitor.
package com.atlassian.bitbucket.watcher;

/**
 * Visits a watchable object.
 */
public interface WatchableVisitor<T> {
}

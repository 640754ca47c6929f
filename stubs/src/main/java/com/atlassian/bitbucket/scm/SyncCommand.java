// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.SyncCommand.
package com.atlassian.bitbucket.scm;

/**
 * Runs a command and waits for its result.
 */
public interface SyncCommand<T> {

    T call();
}

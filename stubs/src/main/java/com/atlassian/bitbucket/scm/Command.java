// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.Command.
package com.atlassian.bitbucket.scm;

import java.time.Duration;

/**
 * A built command, run either way.
 */
public interface Command<T> {

    AsyncCommand<T> asynchronous();

    SyncCommand<T> synchronous();

    /**
     * Sets both the idle and the execution timeout.
     */
    void setTimeout(Duration timeout);

    void setIdleTimeout(Duration timeout);

    void setExecutionTimeout(Duration timeout);
}

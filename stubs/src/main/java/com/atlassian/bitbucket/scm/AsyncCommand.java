// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.AsyncCommand.
package com.atlassian.bitbucket.scm;

import java.util.concurrent.Future;

/**
 * Runs a command in the background.
 */
public interface AsyncCommand<T> {

    Future<T> start();
}

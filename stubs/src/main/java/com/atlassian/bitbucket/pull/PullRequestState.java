// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.pull.PullRequestState.
package com.atlassian.bitbucket.pull;

/**
 * The state of a pull request.
 */
public enum PullRequestState {
    OPEN
}

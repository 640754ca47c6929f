// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.pull.PullRequest.
package com.atlassian.bitbucket.pull;

/**
 * A pull request.
 */
public interface PullRequest {

    long getId();
}

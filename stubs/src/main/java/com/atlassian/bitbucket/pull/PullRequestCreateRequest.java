// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.pull.PullRequestCreateRequest.
package com.atlassian.bitbucket.pull;

/**
 * Asks for a new pull request.
 */
public class PullRequestCreateRequest {
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.hook.repository.RepositoryHookResult.
package com.atlassian.bitbucket.hook.repository;

/**
 * The outcome of a repository hook.
 */
public class RepositoryHookResult {
}

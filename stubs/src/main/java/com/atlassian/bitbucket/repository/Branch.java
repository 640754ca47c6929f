// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.Branch.
package com.atlassian.bitbucket.repository;

/**
 * A branch.
 */
public interface Branch extends Ref {
}

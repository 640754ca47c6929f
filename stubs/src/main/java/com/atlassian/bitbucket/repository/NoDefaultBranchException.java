// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.NoDefaultBranchException.
package com.atlassian.bitbucket.repository;

/**
 * The repository has no default branch (it is empty).
 */
public class NoDefaultBranchException extends RuntimeException {

    public NoDefaultBranchException(String message) {
        super(message);
    }
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.Ref.
package com.atlassian.bitbucket.repository;

/**
 * A branch, tag or other named pointer to a commit.
 */
public interface Ref {

    String getId();

    String getDisplayId();

    String getLatestCommit();

    RefType getType();
}

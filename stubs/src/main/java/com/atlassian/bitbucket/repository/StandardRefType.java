// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.StandardRefType.
package com.atlassian.bitbucket.repository;

/**
 * Branches and tags.
 */
public enum StandardRefType implements RefType {
    BRANCH,
    TAG
}

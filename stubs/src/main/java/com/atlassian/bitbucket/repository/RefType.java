// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.RefType.
package com.atlassian.bitbucket.repository;

/**
 * The kind of a ref.
 */
public interface RefType {
}

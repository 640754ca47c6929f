// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.Tag.
package com.atlassian.bitbucket.repository;

/**
 * A tag.
 */
public interface Tag extends Ref {
}

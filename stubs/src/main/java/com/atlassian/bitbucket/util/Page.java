// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.util.Page.
package com.atlassian.bitbucket.util;

/**
 * One page of results.
 */
public interface Page<T> {

    int getSize();

    Iterable<T> getValues();
}

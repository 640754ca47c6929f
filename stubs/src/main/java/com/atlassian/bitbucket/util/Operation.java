// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.util.Operation.
package com.atlassian.bitbucket.util;

/**
 * Work run in a security context.
 */
public interface Operation<T, E extends Throwable> {

    T perform() throws E;
}

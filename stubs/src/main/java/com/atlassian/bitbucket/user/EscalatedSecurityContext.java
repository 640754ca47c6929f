// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.user.EscalatedSecurityContext.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Operation;

/**
 * Runs operations with other permissions or as another user.
 */
public interface EscalatedSecurityContext {

    <T, E extends Throwable> T call(Operation<T, E> operation) throws E;
}

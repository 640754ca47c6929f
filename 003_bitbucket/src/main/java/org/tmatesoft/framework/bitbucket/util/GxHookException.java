/*
 * Carries a Bitbucket RepositoryHookResult along with a GxException message, with or without a
 * cause, so code that catches it can read the hook result back; GxErrorCode maps it to HOOK_ERROR.
 */
package org.tmatesoft.framework.bitbucket.util;

import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;

import org.tmatesoft.gitx.error.GxException;

public class GxHookException extends GxException {

    private final RepositoryHookResult hookResult;

    public GxHookException(RepositoryHookResult hookResult, String message, Object... args) {
        super(message, args);

        this.hookResult = hookResult;
    }

    public GxHookException(Throwable cause, RepositoryHookResult hookResult, String message, Object... args) {
        super(cause, message, args);

        this.hookResult = hookResult;
    }

    public RepositoryHookResult getHookResult() {
        return hookResult;
    }

}

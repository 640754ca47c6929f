package org.tmatesoft.util.error;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

/**
 * A process ended with an exit code that was not allowed.
 */
public class GxExitCodeException extends GxException {

    public GxExitCodeException(int exitCode, String message, @Nullable Throwable cause) {
        super(cause, "%s (exit code %d)", message, exitCode);
    }
}

/*
 * Unchecked exception whose message is built by GxUtil.format from a pattern and arguments, with
 * static wrap helpers that turn any Throwable into this type.
 */
package org.tmatesoft.gitx.error;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxUtil;

public class GxException extends RuntimeException {
    public GxException(String message, Object... args) {
        super(GxUtil.format(message, args));
    }

    public GxException(Throwable cause, String message, Object... args) {
        super(GxUtil.format(message, args), cause);
    }

    @NotNull
    public static GxException wrap(@NotNull Throwable th) {
        return wrap(th, null);
    }

    @NotNull
    public static GxException wrap(@NotNull Throwable th, String message, Object... args) {
        // A GxException passed with no new message is returned as is, so wrapping it again adds no
        // layer; a message always yields a new exception chained to the original.
        if (th instanceof GxException && message == null) {
            return (GxException) th;
        } else {
            // Without a message, the cause's text is used, as in RuntimeException(cause).
            return new GxException(th, message == null ? String.valueOf(th) : message, args);
        }
    }
}

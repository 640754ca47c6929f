package org.tmatesoft.framework.scheduler.rest;

/**
 * Error body of a REST response, written by Gson field by field: {"code": 403, "message": "..."}.
 * It keeps only plain fields, since Gson can't write a Throwable.
 */
public class FwRestError {
    private final int code;
    private final String message;

    /**
     * The message is the throwable's own, or its string form when it has none.
     */
    public FwRestError(int code, Throwable th) {
        this.code = code;
        this.message = th == null ? null : th.getMessage() != null ? th.getMessage() : th.toString();
    }
}

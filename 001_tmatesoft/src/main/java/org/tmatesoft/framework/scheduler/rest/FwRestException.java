/*
 * Exception for REST failures that carries an HTTP status code. Constructors without a code use
 * 500. FwRestJsonCodec.toResponse uses this code as the response status.
 */
package org.tmatesoft.framework.scheduler.rest;

import org.tmatesoft.framework.scheduler.FwException;

public class FwRestException extends FwException {
    private final int code;

    public FwRestException(String message) {
        this(500, message);
    }

    public FwRestException(Throwable source) {
        this(500, source);
    }

    public FwRestException(int code, String message) {
        super(message);
        this.code = code;
    }

    public FwRestException(int code, Throwable source) {
        super(source);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

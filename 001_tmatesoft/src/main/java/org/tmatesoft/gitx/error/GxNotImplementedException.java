/*
 * GxException with the fixed message "Not implemented" and no cause.
 */
package org.tmatesoft.gitx.error;

public class GxNotImplementedException extends GxException {
    public GxNotImplementedException() {
        super("Not implemented");
    }
}

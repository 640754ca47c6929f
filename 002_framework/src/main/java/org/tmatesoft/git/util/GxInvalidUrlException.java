package org.tmatesoft.git.util;

import org.tmatesoft.gitx.error.GxException;

/**
 * A URL that is malformed, or not of the expected kind.
 */
public class GxInvalidUrlException extends GxException {

    public GxInvalidUrlException(String url) {
        super("invalid url '%s'", url);
    }
}

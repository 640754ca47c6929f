package org.tmatesoft.framework.support;

import java.io.OutputStream;

import org.tmatesoft.framework.scope.GxScopeId;

/**
 * Keeps the support zips of each scope.
 */
public abstract class GxSupportZipService {

    /**
     * Newest first; empty, never null, when there are none.
     */
    public abstract GxSupportZipInfo[] getSupportZips(GxScopeId scope);

    public abstract void readSupportZip(GxSupportZipInfo info, OutputStream os);
}

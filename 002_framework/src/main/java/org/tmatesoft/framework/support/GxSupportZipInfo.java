package org.tmatesoft.framework.support;

import org.tmatesoft.framework.scope.GxScopeId;

/**
 * A stored support zip of a scope: its name, creation time (epoch ms) and size in bytes.
 */
public class GxSupportZipInfo {

    private final GxScopeId scope;
    private final String name;
    private final long time;
    private final long size;

    public GxSupportZipInfo(GxScopeId scope, String name, long time, long size) {
        this.scope = scope;
        this.name = name;
        this.time = time;
        this.size = size;
    }

    public GxScopeId getScope() {
        return scope;
    }

    public String getName() {
        return name;
    }
}

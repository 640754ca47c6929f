/*
 * Immutable, serializable description of one cleanup request, built only through three factories
 * that decide which fields are set: a deleted-scope action carries just the scope, a moved-scope
 * action carries the scope and its new parent, and a check carries neither. The cleanup job
 * switches on the type to know which fields to read.
 */
package org.tmatesoft.framework.bitbucket.job;

import java.io.Serializable;

import org.tmatesoft.framework.scope.GxScopeId;

public class GxBitbucketCleanupAction implements Serializable {
    public enum Type {
        SCOPE_DELETED,
        SCOPE_MOVED,
        CHECK;
    }

    public static GxBitbucketCleanupAction scopeDeleted(GxScopeId scope) {
        return new GxBitbucketCleanupAction(Type.SCOPE_DELETED, scope, null);
    }

    public static GxBitbucketCleanupAction scopeMoved(GxScopeId scope, GxScopeId parent) {
        return new GxBitbucketCleanupAction(Type.SCOPE_MOVED, scope, parent);
    }

    public static GxBitbucketCleanupAction check() {
        return new GxBitbucketCleanupAction(Type.CHECK, null, null);
    }

    private final Type type;
    private final GxScopeId scope;
    /**
     * Set only by scopeMoved; null for the other two types.
     */
    private final GxScopeId newParent;

    private GxBitbucketCleanupAction(Type type, GxScopeId scope, GxScopeId newParent) {
        this.scope = scope;
        this.newParent = newParent;
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public GxScopeId getScope() {
        return scope;
    }

    public GxScopeId getNewParent() {
        return newParent;
    }
}

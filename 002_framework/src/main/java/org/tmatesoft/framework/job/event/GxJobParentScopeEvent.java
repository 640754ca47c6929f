/*
 * Immutable event built by `GxJobService.call` after `onJobStarted`. Its parent scope comes from
 * `GxScopeService.getParentScope` for the descriptor's scope, and the event is passed to
 * `onJobParentScopeSet`.
 */
package org.tmatesoft.framework.job.event;

import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.scope.GxScopeId;

/**
 * The parent of a running job's scope has been found.
 */
public class GxJobParentScopeEvent {

    private final GxJobDescriptor descriptor;
    private final GxScopeId parentScope;

    public GxJobParentScopeEvent(GxJobDescriptor descriptor, GxScopeId parentScope) {
        this.descriptor = descriptor;
        this.parentScope = parentScope;
    }

    public GxJobDescriptor getDescriptor() {
        return descriptor;
    }

    public GxScopeId getParentScope() {
        return parentScope;
    }
}

/*
 * Built-in scope state values usable wherever an IFwScopeState is expected.
 */
package org.tmatesoft.framework.scheduler.data;

import org.tmatesoft.framework.scheduler.IFwScopeState;

public enum FwCommonScopeState implements IFwScopeState {
    SHUTDOWN,
    NO_LICENSE,
    UNKNOWN;
}

/*
 * Scope states; the data provider assigns INITIAL or MODIFIED.
 */
package org.tmatesoft.framework.app.data;

import org.tmatesoft.framework.scheduler.IFwScopeState;

public enum FwAppScopeState implements IFwScopeState {

    INITIAL,
    MODIFIED,
    CONFIGURED

}

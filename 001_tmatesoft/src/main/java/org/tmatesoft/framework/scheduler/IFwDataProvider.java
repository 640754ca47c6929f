/*
 * Supplies per-scope data, metadata, state and log level. FwScopeTreeTracker loads data, metadata,
 * initial state and data-derived state through it.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;

import org.slf4j.event.Level;
import org.tmatesoft.framework.scheduler.data.FwScopeData;

public interface IFwDataProvider<D extends Serializable> {

    Level getScopeLogLevel(FwScope scope, FwScopeData<D> data);

    IFwScopeState getInitialScopeState(FwScope scope);

    IFwScopeState getScopeState(FwScope scope, FwScopeData<D> data);

    FwScopeData<D> loadData(FwScope scope);

    /**
     * The tracker passes its own root scope here for every node, including the root itself.
     */
    D loadMetaData(FwScope rootScope, FwScope scope);

    FwScopeData<D> saveData(FwScope scope, FwScopeData<D> data);

}

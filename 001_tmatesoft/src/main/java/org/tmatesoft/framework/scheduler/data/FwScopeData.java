/*
 * Serializable pair of a scope's current data and its default data, both of type D and fixed at
 * construction.
 */
package org.tmatesoft.framework.scheduler.data;

import java.io.Serializable;

public class FwScopeData<D extends Serializable> implements Serializable {
    private final D data;
    private final D defaultData;

    public FwScopeData(D data, D defaultData) {
        this.data = data;
        this.defaultData = defaultData;
    }

    public D getData() {
        return data;
    }

    public D getDefaultData() {
        return defaultData;
    }
}

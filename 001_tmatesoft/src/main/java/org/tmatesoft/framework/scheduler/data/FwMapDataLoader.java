/*
 * Data loader over a map supplied by the caller. The map is kept without copying, so writes here
 * are visible to the caller and the other way round.
 */
package org.tmatesoft.framework.scheduler.data;

import java.util.Map;
import java.util.Objects;

public class FwMapDataLoader implements IFwDataLoader {

    private Map<FwDataKey<?>, Object> data;

    public FwMapDataLoader(Map<FwDataKey<?>, Object> data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X> X loadData(FwDataKey<X> fwDataKey) {
        return (X) data.get(fwDataKey);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <X> boolean saveData(FwDataKey<X> fwDataKey, X oldData, X newData) {
        if (newData == null) {
            // Removal reports true only when a value was actually stored.
            return data.remove(fwDataKey) != null;
        }

        return !Objects.equals(data.put(fwDataKey, newData), oldData);
    }
}

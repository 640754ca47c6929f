package org.tmatesoft.framework.scheduler.data;

/**
 * FwMapDataLoader stores values in a map directly; FwRawDataLoader maps them onto named raw
 * variables.
 */
public interface IFwDataLoader {

    /**
     * @param fwDataKey      definite variable key that uniquely identify variable value.
     * @return value that belongs to given variable or null if no such variable is bound.
     */
    <X> X loadData(
            final FwDataKey<X> fwDataKey
    );

    /**
     * @param fwDataKey      definite variable key that uniquely identify variable value.
     * @param oldData        previous value of given variable.
     * @param newData        value to set for given variable.
     * @return true if given variable successfully set.
     */
    <X> boolean saveData(
            final FwDataKey<X> fwDataKey,
            final X oldData,
            final X newData
    );
}

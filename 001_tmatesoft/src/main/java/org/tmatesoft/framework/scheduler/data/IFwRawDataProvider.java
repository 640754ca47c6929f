/*
 * Raw key-value storage that loaders read and write by string key; the map-based provider takes
 * null data as removal.
 */
package org.tmatesoft.framework.scheduler.data;

public interface IFwRawDataProvider<T> {

    T getData(String key);

    void setData(String key, T data);
}

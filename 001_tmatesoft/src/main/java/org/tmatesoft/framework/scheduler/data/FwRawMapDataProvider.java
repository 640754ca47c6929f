/*
 * String-keyed raw store backed by its own HashMap copy of the initial map, where null data
 * removes a key. add merges another map in and returns the live backing map. subtract builds a new
 * map of entries that other lacks or holds with a different value.
 */
package org.tmatesoft.framework.scheduler.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FwRawMapDataProvider<T> implements IFwRawDataProvider<T> {

    private final Map<String, T> map;

    public FwRawMapDataProvider() {
        this(Collections.emptyMap());
    }

    public FwRawMapDataProvider(Map<String, T> map) {
        this.map = new HashMap<>(map);
    }

    @Override
    public T getData(String key) {
        return map.get(key);
    }

    @Override
    public void setData(String key, T data) {
        if (data != null) {
            map.put(key, data);
        } else {
            map.remove(key);
        }
    }

    public Map<String, T> map() {
        return map;
    }

    public Map<String, T> add(Map<String, T> other) {
        map.putAll(other);
        return map;
    }

    public Map<String, T> subtract(Map<String, T> other) {
        Map<String, T> result = new HashMap<>();

        for (String key: map.keySet()) {
            // For example, {a=1, b=2} minus {a=1, b=3} gives {b=2}: a is skipped as equal, and b
            // differs.
            if (other.containsKey(key) && other.get(key).equals(map.get(key))) {
                continue;
            }

            result.put(key, map.get(key));
        }

        return result;
    }
}

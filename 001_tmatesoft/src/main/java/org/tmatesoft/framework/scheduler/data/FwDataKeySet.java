/*
 * Registry of data keys by name, kept both in one global index and in one index per key type. A
 * later key registered with the same name replaces the earlier one in each index it goes into.
 */
package org.tmatesoft.framework.scheduler.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FwDataKeySet {

    private Map<String, FwDataKey<?>> allKeys = new HashMap<>();
    private Map<IFwDataKeyType, Map<String, FwDataKey<?>>> typedKeys = new HashMap<>();

    public void register(IFwDataKeyType type, FwDataKey<?> key) {
        allKeys.put(key.getName(), key);
        // A fresh map is created on every call; it is discarded when the type already has one.
        typedKeys.putIfAbsent(type, new HashMap<>());
        typedKeys.get(type).put(key.getName(), key);
    }

    public Collection<FwDataKey<?>> keys(IFwDataKeyType... types) {
        // No types means all keys. One type returns that type's map view directly. Several types
        // are merged into a new set, so a key registered under more than one of them appears once.
        if (types == null || types.length == 0) {
            return allKeys.values();
        } else if (types.length == 1) {
            return typedKeys.getOrDefault(types[0], Collections.emptyMap()).values();
        } else {
            Set<FwDataKey<?>> sum = new HashSet<>();

            for (IFwDataKeyType type: types) {
                sum.addAll(typedKeys.getOrDefault(type, Collections.emptyMap()).values());
            }

            return sum;
        }
    }

    public FwDataKey<?> getKey(String name, IFwDataKeyType... types) {
        if (types == null || types.length <= 0) {
            return allKeys.get(name);
        } else {
            // Types are tried in the order given, and the first type that holds the name wins.
            for (IFwDataKeyType type: types) {
                if (typedKeys.getOrDefault(type, Collections.emptyMap()).containsKey(name)) {
                    return typedKeys.get(type).get(name);
                }
            }

            return null;
        }
    }
}

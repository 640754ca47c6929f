package org.tmatesoft.framework.settings;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

/**
 * Settings per scope type: the actual ones, stored for the type, and the default ones, which the
 * type would have without them.
 */
public class GxSettingsSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, GxSettings> actual;
    private final Map<Integer, GxSettings> defaults;

    public GxSettingsSet() {
        this.actual = new TreeMap<>();
        this.defaults = new TreeMap<>();
    }

    public void put(int type, GxSettings actual, GxSettings defaults) {
        this.actual.put(type, actual);
        this.defaults.put(type, defaults);
    }

    /**
     * For each type in ascending order: action.apply(type).accept(actual, defaults).
     */
    public void forEach(IntFunction<BiConsumer<GxSettings, GxSettings>> action) {
        for (Integer type : actual.keySet()) {
            action.apply(type).accept(actual.get(type), defaults.get(type));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxSettingsSet that = (GxSettingsSet) o;
        return actual.equals(that.actual) && defaults.equals(that.defaults);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actual, defaults);
    }
}

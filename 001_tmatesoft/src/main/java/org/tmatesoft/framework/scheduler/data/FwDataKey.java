package org.tmatesoft.framework.scheduler.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed, named key of FwData. Each key registers itself by name when constructed, so names read
 * back from JSON or from a serialized FwData resolve to the same key object; a key is found only
 * once the class holding it has been initialised.
 */
public class FwDataKey<X> {

    private static final Map<String, FwDataKey<?>> keysByName = new ConcurrentHashMap<>();

    private final String name;
    private final Class<X> type;
    private final X defaultValue;

    /**
     * The type is taken from the default, which must not be null; for an enum constant it is the
     * enum class.
     */
    @SuppressWarnings("unchecked")
    public FwDataKey(String name, X defaultValue) {
        this(name, (Class<X>) (defaultValue instanceof Enum
                ? ((Enum<?>) defaultValue).getDeclaringClass()
                : defaultValue.getClass()), defaultValue);
    }

    public FwDataKey(String name, Class<X> type, X defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        // A later key with the same name replaces the earlier one in the look-up.
        keysByName.put(name, this);
    }

    /**
     * @return the key registered under the name, or null if there is none.
     */
    public static FwDataKey<?> byName(String name) {
        return name == null ? null : keysByName.get(name);
    }

    public String getName() {
        return name;
    }

    public Class<X> getType() {
        return type;
    }

    public X getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}

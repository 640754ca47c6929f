/*
 * Raw data loader whose raw values are all strings. Readers come from a static table for booleans,
 * ints, longs, their wrappers and String, and each enum gets a reader built from its class.
 * Writers exist for that same set and for any primitive; every other type gets no writer, so the
 * base loader stores it field by field.
 */
package org.tmatesoft.framework.scheduler.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class FwStringDataLoader extends FwRawDataLoader<String> {
    private final static Map<Class<?>, Function<String, ?>> readers = new HashMap<>();

    /**
     * Wraps a parser so malformed input yields null instead of an exception; for example
     * Integer.valueOf on "abc" gives null.
     */
    private static Function<String, ?> safeTransformer(final Function<String, ?> f) {
        return (s) -> {
            try {
                return f.apply(s);
            } catch (RuntimeException e) {
                return null;
            }
        };
    }

    /**
     * An unknown constant name or null input gives null rather than an exception.
     */
    private static Function<String, ?> enumTransformer(final Class<Enum> enumType) {
        return (s) -> {
            try {
                return Enum.valueOf(enumType, s);
            } catch (RuntimeException e) {
                return null;
            }
        };
    }

    private static Function<String, ?> booleanReader = (s) -> {
        // "true", "on", "yes" and "1", in any case, mean true. Any other non-null text, such as
        // "2" or "off", means false, and null stays null.
        if ("true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        } else if (s != null) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    };

    static {
        readers.put(Boolean.class, booleanReader);
        readers.put(boolean.class, booleanReader);
        readers.put(Integer.class, safeTransformer(Integer::valueOf));
        readers.put(int.class, safeTransformer(Integer::valueOf));
        readers.put(Long.class, safeTransformer(Long::valueOf));
        readers.put(long.class, safeTransformer(Long::valueOf));
        readers.put(String.class, Function.identity());
    }

    public FwStringDataLoader(List<IFwRawDataProvider<String>> dataProviders) {
        super(dataProviders);
    }

    protected <X> Function<String, X> getReader(Class<X> targetType) {
        // Enums are checked before the table because their readers are built per enum class and
        // never stored in it.
        if (targetType.isEnum()) {
            return (Function<String, X>) enumTransformer((Class<Enum>) targetType);
        }

        return (Function<String, X>) readers.get(targetType);
    }

    protected <X> Function<X, String> getWriter(Class<X> originType) {
        // types that have a reader are written as a single string as well
        if (!originType.isEnum() && !originType.isPrimitive() && !readers.containsKey(originType)) {
            // Null makes the base loader save each field of the object under name.field instead.
            return null;
        }

        // For example, Integer 8080 is written as "8080" and read back through Integer.valueOf. An
        // enum constant is written by its name, which the enum reader looks up.
        return originType.isEnum() ? (x -> ((Enum<?>) x).name()) : Object::toString;
    }
}

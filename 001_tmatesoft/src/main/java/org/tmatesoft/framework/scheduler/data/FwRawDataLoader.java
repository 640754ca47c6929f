package org.tmatesoft.framework.scheduler.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Common approach to read and write objects from and to some raw data source.
 * Raw data is assumed to have primitive type or string (<code>&lt;T&gt;</code>).
 *
 * Given data may have either primitive type and thus does not require further reflection based object conversion or
 * not primitive and thus require conversion.
 * <ul>
 *     <li> In case {getWriter(type)} in {@link #saveData(String, Class, Object, Object)} will save entity
 *     as single raw data, i.e. persisted string.
 *     <li> In case {getReader(type)} will load entity from single raw data, i.e. read persisted string.
 *     <li> In another case given entity will be split to fields, and this procedure will be applied recursively to fields.
 *          Each field will be searched for real value in raw data stored as a raw variable
 *          with {name(target)}.{name(field)} name. When all values for all fields were read, entity object will be
 *          constructed either with default constructor or with default values provided from given default target value.
 * </ul>
 *
 * @param <T> Raw variable type.
 */
public abstract class FwRawDataLoader<T> implements IFwDataLoader {

    /**
     * Providers are used in list order: a read takes the first non-null value, a write goes to
     * every provider.
     */
    private final List<IFwRawDataProvider<T>> rawDataProviders;

    protected FwRawDataLoader(final List<IFwRawDataProvider<T>> rawDataProviders) {
        this.rawDataProviders = rawDataProviders;
    }

    public <X> boolean saveData(final FwDataKey<X> targetKey, final X oldValue, final X newValue) {
        return saveData(targetKey.getName(), targetKey.getType(), oldValue, newValue);
    }

    protected <X> boolean saveData(
            final String name,
            final Class<X> type,
            final X oldValue,
            final X newValue
    ) {
        // Whether a writer exists decides between one raw variable and a field-by-field split.
        final Function<X, T> writer = getWriter(type);

        if (writer != null) {
            // An unchanged value is not written and the result is false.
            if (Objects.equals(oldValue, newValue)) {
                return false;
            }

            // A null value is handed on as null, which providers take as removal.
            final T rawData = newValue != null ? writer.apply(newValue) : null;

            for (final IFwRawDataProvider<T> provider : rawDataProviders) {
                provider.setData(name, rawData);
            }

            return true;
        } else {
            boolean valueSet = false;

            // Fields of superclasses are included as well.
            final List<Field> fields = collectFields(type);

            for (final Field field : fields) {
                final int modifier = field.getModifiers();
                // ignore static & transient fields
                if ((modifier & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                    continue;
                }

                field.setAccessible(true);

                final Object fieldNewValue, fieldOldValue;

                try {
                    fieldNewValue = (newValue != null) ? field.get(newValue) : null;
                    fieldOldValue = (oldValue != null) ? field.get(oldValue) : null;
                } catch (final IllegalAccessException e) {
                    continue;
                }

                // Only fields whose value changed are written; for example, changing only port in
                // key "rest" writes just "rest.port".
                if (Objects.equals(fieldOldValue, fieldNewValue)) {
                    continue;
                }

                // Nesting builds dotted names, for example "rest.proxy.host" for field host of
                // field proxy in key "rest".
                final String fieldName = name + "." + field.getName();
                final Class fieldType = field.getType();

                // The OR means any single changed field makes the whole save return true.
                valueSet |= saveData(fieldName, fieldType, fieldOldValue, fieldNewValue);
            }

            return valueSet;
        }
    }

    @Override
    public <X> X loadData(final FwDataKey<X> target) {
        return loadData(target.getName(), target.getType(), target.getDefaultValue());
    }

    protected <X> X loadData(
            final String name,
            final Class<X> type,
            final X defaultValue
    ) {
        final Function<T, X> reader = getReader(type);

        if (reader != null) {
            // The first provider holding the name wins; later providers are not asked.
            for (final IFwRawDataProvider<T> provider : rawDataProviders) {
                final T raw = provider.getData(name);

                if (raw != null) {
                    return reader.apply(raw);
                }
            }

            // When no provider holds the name the result is null.
            return null;
        } else {
            final List<Field> fields = collectFields(type);
            // The instance is made only when at least one field has a stored value; if none do,
            // the result is null even when a default is given.
            X instance = null;

            for (final Field field : fields) {
                final int modifiers = field.getModifiers();
                // ignore static & transient fields
                if ((modifiers & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                    continue;
                }

                final String fieldName = name + "." + field.getName();
                final Class fieldType = field.getType();

                Object fieldDefaultValue = null;

                // The default's field value is passed down so nested objects can be built from it.
                if (defaultValue != null) {
                    try {
                        field.setAccessible(true);
                        fieldDefaultValue = field.get(defaultValue);
                    } catch (IllegalAccessException e) {
                        // pass
                    }
                }

                final Object fieldValue = loadData(fieldName, fieldType, fieldDefaultValue);

                if (fieldValue != null) {
                    field.setAccessible(true);

                    if (instance == null) {
                        // The base is a deep copy of defaultValue, or a no-arg instance if there
                        // is none, so unstored fields keep default values and defaultValue itself
                        // is left unchanged.
                        instance = createInstance(type, defaultValue);

                        if (instance == null) {
                            // If no instance can be made, the whole load yields null.
                            return null;
                        }
                    }

                    try {
                        field.set(instance, fieldValue);
                    } catch (final IllegalAccessException e) {
                        // pass
                    }
                }
            }

            return instance;
        }
    }

    /**
     * @return reader that transform raw variable value into an object of given type. The following types are reserved:
     * <ul>
     *     <li> <code>Boolean.class</code> and <code>boolean.class</code>
     *     <li> <code>Integer.class</code> and <code>int.class</code>
     *     <li> <code>Long.class</code> and <code>long.class</code>
     *     <li> <code>String.class</code>
     * </ul>
     * If let's call it `complex` entity, i.e. any entity other than reserved types, then it is possible to return null from
     * reader implementation: this will be a signal to this loader to split that entity to fields and process
     * each field separately. In reserved types there is no reason to try field based approach. Instead it is allowed to
     * throw any <code>RuntimeException</code> to prevent further processing in case of badly formatted data.
     *
     * Any other types are up to the implementation.
     */
    protected abstract <X> Function<T, X> getReader(final Class<X> type);

    /**
     * @return writer that transform given object to raw variable value. In case of complex entity, it is expected to return null
     * to process each field of complex entity as a separate raw variable.
     */
    protected abstract <X> Function<X, T> getWriter(final Class<X> type);

    /**
     * Needs a no-arg constructor reachable by reflection; returns null otherwise.
     */
    private static <X> X createInstance(final Class<X> cls, final X x) {
        try {
            X newInstance;

            if (x != null) {
                newInstance = clone(x);
            } else {
                newInstance = cls.newInstance();
            }

            return newInstance;
        } catch (InstantiationException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Deep copy: builds a new instance through the no-arg constructor and copies fields by
     * reflection.
     */
    private static <X> X clone(final X x) {
        if (x == null) {
            return null;
        }

        Class<?> cls = x.getClass();

        // Numbers, strings, booleans and enum constants are immutable and have no no-arg
        // constructor to copy through, so they are kept as they are.
        if (x instanceof Number || x instanceof String || x instanceof Boolean || x instanceof Enum) {
            return x;
        }

        final X instance;

        try {
            instance = (X)cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            return null;
        }

        while (cls != null) {
            try {
                copyFields(x, instance, cls);
            } catch (IllegalAccessException e) {
                // pass
            }

            cls = cls.getSuperclass();
        }

        return instance;
    }

    private static<X> void copyFields(final X src, final X target, final Class<?> cls) throws IllegalAccessException {
        final List<Field> fields = collectFields(cls);

        for (final Field field : fields) {
            // Static fields belong to the class, not to the copy.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);

            final Object value;

            // Primitives are copied by value; other field values are cloned recursively.
            if (field.getType().isPrimitive()) {
                value = field.get(src);
            } else {
                value = clone(field.get(src));
            }

            field.set(target, value);
        }
    }

    /**
     * Declared fields of the class and all its superclasses, subclass first, including static,
     * transient and private ones; callers filter.
     */
    private static List<Field> collectFields(final Class<?> cls) {
        final List<Field> fields = new ArrayList<>();
        Class<?> x = cls;

        while (x != null) {
            fields.addAll(Arrays.asList(x.getDeclaredFields()));
            x = x.getSuperclass();
        }

        return fields;
    }
}

/*
 * Defines typed option keys, each pairing a name with a value class, and records every key made
 * through create in one shared registry. Editors walk that registry to copy or reverse all
 * options, so any key created through create takes part in those bulk operations. The predefined
 * constants are registered in the order they are declared.
 */
package org.tmatesoft.gitx.options;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.ref.GxRefMapping;

public class GxOption<T> {
    /**
     * Must be declared before the constants below: static fields initialize in textual order, so
     * create would otherwise add to a null list.
     */
    private static final List<GxOption<?>> ALL_OPTIONS = new ArrayList<GxOption<?>>();

    public static final GxOption<String> NAME = create("name", String.class);

    public static final GxOption<String> URL = create("url", String.class);

    public static final GxOption<String> PATH = create("path", String.class);

    public static final GxOption<String> TREE = create("tree", String.class);

    public static final GxOption<String> SUBTREE = create("subtree", String.class);

    public static final GxOption<ObjectId> OBJECT_ID = create("object", ObjectId.class);

    public static final GxOption<GxMergeType> MERGE_TYPE = create("merge", GxMergeType.class);

    public static final GxOption<GxRefMapping> REF_MAPPING = create("refs", GxRefMapping.class);

    public static final GxOption<Boolean> SQUASH = create("squash", Boolean.class);

    /**
     * Every call appends to the registry, even when an equal name and type are already there, so
     * calling it twice adds two entries.
     */
    public static <T> GxOption<T> create(@NotNull String name, @NotNull Class<T> type) {
        GxOption<T> result = new GxOption<>(name, type);
        ALL_OPTIONS.add(result);
        return result;
    }

    @NotNull
    public static List<GxOption<?>> getAllOptions() {
        // Returns the registry list itself, not a copy.
        return ALL_OPTIONS;
    }

    @NotNull
    private final String name;

    @NotNull
    private final Class<T> type;

    private GxOption(@NotNull String name, @NotNull Class<T> type) {
        this.name = name;
        this.type = type;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public Class<T> getType() {
        return type;
    }

    /**
     * Null passes through unchanged; a non-null value of another class makes Class.cast throw
     * ClassCastException.
     */
    public T cast(@Nullable Object o) {
        if (o == null)
            return null;
        else
            return type.cast(o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        GxOption<?> gxOption = (GxOption<?>) obj;
        return Objects.equals(name, gxOption.name) && Objects.equals(type, gxOption.type);
    }

    @Override
    public String toString() {
        return name;
    }
}

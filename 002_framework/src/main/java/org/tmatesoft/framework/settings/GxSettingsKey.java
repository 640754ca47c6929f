package org.tmatesoft.framework.settings;

import org.jetbrains.annotations.NotNull;

/**
 * A named setting of type T, with the value it has when the settings don't hold it.
 */
public final class GxSettingsKey<T> {

    @NotNull
    private final String name;
    @NotNull
    private final Class<T> type;
    @NotNull
    private final T defaultValue;

    public GxSettingsKey(@NotNull String name, @NotNull Class<T> type, @NotNull T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public Class<T> getType() {
        return type;
    }

    @NotNull
    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}

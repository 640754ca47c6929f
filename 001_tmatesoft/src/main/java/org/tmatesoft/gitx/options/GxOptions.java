/*
 * Reads typed option values; a missing option and a stored null are treated alike, so has is false
 * and the defaulting get returns its fallback in both cases.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

public interface GxOptions {
    default <T> boolean has(@NotNull GxOption<T> option) {
        return get(option) != null;
    }

    @Nullable
    <T> T get(@NotNull GxOption<T> option) throws GxException;

    default <T> T get(@NotNull GxOption<T> option, @NotNull T defaultValue) throws GxException {
        final T result = get(option);
        if (result == null)
            return defaultValue;
        else
            return result;
    }
}

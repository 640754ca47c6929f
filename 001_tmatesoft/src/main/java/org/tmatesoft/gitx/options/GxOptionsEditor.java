/*
 * Adds writing to option reading, plus bulk copying of every registered option from another option
 * set.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

public interface GxOptionsEditor extends GxOptions {
    <T> void set(@NotNull GxOption<T> option, @Nullable T value) throws GxException;

    /**
     * A null source does nothing; null values in the source are skipped, so they never clear a
     * value already set here.
     */
    default void copyFrom(@Nullable GxOptions options) {
        if (options == null) return;
        for (GxOption<?> option: GxOption.getAllOptions()) {
            final Object value = options.get(option);
            if (value != null) {
                set(this, option, value);
            }
        }
    }

    /**
     * Lets an untyped value reach the typed setter by casting it through the option; a value of
     * the wrong class throws ClassCastException.
     */
    static <T> void set(@NotNull GxOptionsEditor editor, @NotNull GxOption<T> option, @Nullable Object value) {
        editor.set(option, option.cast(value));
    }
}

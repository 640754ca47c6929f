/*
 * Narrows the option lookups so they return editable option sets, and adds ways to attach modules
 * to objects and to record mappings between objects. reverseObjectMapping builds a mapping in the
 * opposite direction from an existing one.
 */
package org.tmatesoft.gitx.options;

import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.error.GxException;

public interface GxRepositoryOptionsEditor extends GxRepositoryOptions {
    @Override
    @NotNull
    List<? extends GxOptionsEditor> getModulesByObject(@NotNull ObjectId objectId) throws GxException;

    @NotNull GxOptionsEditor addModuleToObject(@NotNull ObjectId objectId, @NotNull String moduleName) throws GxException;

    @Override
    @NotNull
    List<? extends GxOptionsEditor> getMappedObjects(@NotNull ObjectId objectId) throws GxException;

    @NotNull GxOptionsEditor addMappedObject(@NotNull ObjectId source, @NotNull ObjectId target) throws GxException;

    /**
     * Does nothing unless a mapping from source has OBJECT_ID equal to target; if several do, the
     * first listed is used. The new target-to-source mapping gets every other registered option,
     * with Reversible values such as GxRefMapping swapped first.
     */
    default void reverseObjectMapping(@NotNull ObjectId source, @NotNull ObjectId target) throws GxException {
        Optional<? extends GxOptionsEditor> sourceEditor = getMappedObjects(source).stream().filter(
            options -> target.equals(options.get(GxOption.OBJECT_ID))
        ).findFirst();
        if (sourceEditor.isPresent()) {
            final GxOptionsEditor targetEditor = addMappedObject(target, source);
            // OBJECT_ID is left out: in the source mapping it holds target itself.
            GxOption.getAllOptions().stream().filter(option -> option != GxOption.OBJECT_ID).forEach(option -> {
                Object value = sourceEditor.get().get(option);
                if (value != null) {
                    if (value instanceof Reversible) {
                        final Reversible reversible = (Reversible) value;
                        value = reversible.reverse();
                    }
                    GxOptionsEditor.set(targetEditor, option, value);
                }
            });
        }
    }
}

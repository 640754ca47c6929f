/*
 * Looks up option sets recorded for a repository: modules selected by a set of ref names or by an
 * object id, and objects mapped from a given object. Being AutoCloseable, it can be used in
 * try-with-resources.
 */
package org.tmatesoft.gitx.options;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.error.GxException;

public interface GxRepositoryOptions extends AutoCloseable {
    /**
     * Answers every lookup with an empty list, and close does nothing, so closing it any number of
     * times is harmless.
     */
    GxRepositoryOptions EMPTY = new GxRepositoryOptions() {
        @Override
        @NotNull public List<? extends GxOptions> getModulesByRefs(@NotNull Set<String> refs) throws GxException {
            return Collections.emptyList();
        }

        @Override
        @NotNull public List<? extends GxOptions> getModulesByObject(@NotNull ObjectId objectId) throws GxException {
            return Collections.emptyList();
        }

        @Override
        @NotNull public List<? extends GxOptions> getMappedObjects(@NotNull ObjectId objectId) throws GxException {
            return Collections.emptyList();
        }

        @Override
        public void close() {
        }
    };

    @NotNull List<? extends GxOptions> getModulesByRefs(@NotNull Set<String> refs) throws GxException;

    @NotNull List<? extends GxOptions> getModulesByObject(@NotNull ObjectId objectId) throws GxException;

    @NotNull List<? extends GxOptions> getMappedObjects(@NotNull ObjectId objectId) throws GxException;

    @Override
    void close() throws GxException;
}

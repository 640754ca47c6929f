/*
 * Declares the steps for repository options: load them for a git instance, open an editor on a
 * repository's options, then apply that editor to get the resulting options.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.GxGit;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.error.GxException;

public interface GxOptionsManager {
    GxRepositoryOptions loadRepositoryOptions(@NotNull GxGit git) throws GxException;

    @NotNull
    GxRepositoryOptionsEditor edit(@NotNull GxRepository repository, @Nullable GxRepositoryOptions options) throws GxException;

    @NotNull
    GxRepositoryOptions apply(@NotNull GxRepository repository, @NotNull GxRepositoryOptionsEditor editor) throws GxException;
}

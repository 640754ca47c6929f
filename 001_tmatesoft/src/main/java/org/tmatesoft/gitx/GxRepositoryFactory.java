/*
 * Opens repositories from a GxRepositoryKey. createGit locates and opens the JGit repository, and
 * createRepository then loads its options through the options manager and wraps both in a
 * GxRepository. The DEFAULT instance uses a GxMetadataManager as its options manager.
 */
package org.tmatesoft.gitx;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.meta.GxMetadataManager;
import org.tmatesoft.gitx.options.GxOptionsManager;
import org.tmatesoft.gitx.options.GxRepositoryOptions;

public class GxRepositoryFactory {
    public static final GxRepositoryFactory DEFAULT = new GxRepositoryFactory(new GxMetadataManager());

    @NotNull
    private final GxOptionsManager optionsManager;

    public GxRepositoryFactory(@NotNull GxOptionsManager optionsManager) {
        this.optionsManager = optionsManager;
    }

    @NotNull
    public GxOptionsManager getOptionsManager() {
        return optionsManager;
    }

    public GxRepository createRepository(@NotNull GxRepositoryKey repositoryKey) throws GxException {
        GxGit git = createGit(repositoryKey);

        // The options are loaded from the freshly built git, so the repository must exist before
        // options can be read. The git is closed when either step fails.
        try {
            GxRepositoryOptions options = optionsManager.loadRepositoryOptions(git);
            try {
                return new GxRepository(git, options, optionsManager);
            } catch (RuntimeException e) {
                // If the constructor fails, the options are closed here. The wrapped exception
                // then reaches the outer catch, which closes the git too. If loadRepositoryOptions
                // fails, only the git is closed.
                options.close();
                throw GxException.wrap(e);
            }
        } catch (RuntimeException e) {
            git.close();
            throw e;
        }
    }

    public GxGit createGit(@NotNull GxRepositoryKey repositoryKey) throws GxException {
        File path = repositoryKey.getPath();
        // findGitDir searches the path and its parents for a .git directory, so a subdirectory of
        // a work tree opens the enclosing repository. setMustExist(false) lets build succeed even
        // where no repository exists yet.
        FileRepositoryBuilder builder = new FileRepositoryBuilder().
                findGitDir(path).
                setMustExist(false);

        // When no .git directory is found, the path itself is used as the git directory, as for a
        // bare repository.
        if (builder.getGitDir() == null) {
            builder.setGitDir(path);
        }

        try {
            return new GxGit(repositoryKey, builder.build());
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }
}

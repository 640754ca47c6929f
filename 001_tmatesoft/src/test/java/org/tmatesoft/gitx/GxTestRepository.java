/*
 * Creates a bare JGit repository in the given directory. commit and setRef pass straight to
 * GxExample, and close closes the JGit repository.
 */
package org.tmatesoft.gitx;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.example.GxExample;

/**
 * A bare repository made with plain JGit for the tests: commits with empty trees and set refs.
 */
public final class GxTestRepository implements AutoCloseable {
    @NotNull
    private final File dir;
    @NotNull
    private final Repository repository;

    public GxTestRepository(@NotNull File dir) throws IOException {
        this.dir = dir;
        this.repository = new FileRepository(dir);
        // true makes the new repository bare.
        repository.create(true);
    }

    @NotNull
    public GxRepositoryKey getKey() {
        // The key is built from the same directory, so GxRepositoryFactory opens a separate handle
        // on this repository, and that handle is closed on its own.
        return new GxRepositoryKey(dir);
    }

    @NotNull
    public Repository getRepository() {
        return repository;
    }

    @NotNull
    public ObjectId commit(@NotNull String message, int minute, ObjectId... parents) throws IOException {
        // minute is passed on unchanged; the tests give each new commit a higher value than the
        // one before.
        return GxExample.commit(repository, message, minute, parents);
    }

    public void setRef(@NotNull String name, @NotNull ObjectId id) throws IOException {
        GxExample.setRef(repository, name, id);
    }

    @Override
    public void close() {
        repository.close();
    }
}

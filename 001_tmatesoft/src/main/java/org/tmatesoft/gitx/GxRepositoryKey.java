package org.tmatesoft.gitx;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies one repository by its filesystem path (a git dir or a work tree).
 */
public final class GxRepositoryKey {
    @NotNull
    private final File path;

    public GxRepositoryKey(@NotNull File path) {
        this.path = path;
    }

    @NotNull
    public File getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GxRepositoryKey && path.equals(((GxRepositoryKey) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}

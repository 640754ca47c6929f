package org.tmatesoft.util;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.util.FileUtils;
import org.jetbrains.annotations.NotNull;

public class GxFileUtil {

    /**
     * Deletes the file or the directory with everything in it; a missing path does nothing.
     */
    public static void deleteRecursively(@NotNull Path path) throws IOException {
        FileUtils.delete(path.toFile(), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
    }
}

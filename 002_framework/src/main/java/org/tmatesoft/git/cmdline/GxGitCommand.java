package org.tmatesoft.git.cmdline;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxUrl;

/**
 * One git process. Set it up, then start it. A null output stream given to start leaves the output
 * to the caller, who takes it from getOutput and must close it.
 */
public interface GxGitCommand {

    /**
     * The git subcommand and its arguments, e.g. "rev-parse", "HEAD".
     */
    @NotNull
    GxGitCommand command(@NotNull String... commandWithArguments);

    @NotNull
    GxGitCommand environment(@NotNull String name, @NotNull String value);

    /**
     * A command in the repository of the URL whose input is this command's output.
     */
    @NotNull
    GxGitCommand pipe(@NotNull GxUrl url);

    @NotNull
    GxGitCommand start(@Nullable InputStream stdin, @Nullable OutputStream stdout, @Nullable OutputStream stderr);

    @NotNull
    InputStream getOutput();

    /**
     * Waits for the process to end; an exit code that is not allowed comes as
     * GxExitCodeException.
     */
    int waitFor();
}

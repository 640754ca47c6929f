// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.CommandExitHandler.
package com.atlassian.bitbucket.scm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Told how a command ended.
 */
public interface CommandExitHandler {

    void onCancel(@NotNull String command, int exitCode, @Nullable String stdErr, @Nullable Throwable thrown);

    void onExit(@NotNull String command, int exitCode, @Nullable String stdErr, @Nullable Throwable thrown);
}

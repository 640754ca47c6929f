package org.tmatesoft.git.cmdline;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxUrl;

/**
 * Makes git commands for the repositories of the URLs it supports.
 */
public interface GxGitCommandFactory {

    boolean supports(@NotNull GxUrl url);

    @NotNull
    GxGitCommand createGitCommand(@NotNull GxUrl url);
}

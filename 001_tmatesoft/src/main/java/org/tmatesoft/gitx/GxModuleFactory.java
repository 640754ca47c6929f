/*
 * Creates GxModule instances that share the single host GxGit given at construction, and pairs it
 * with the repository and module options passed to each call.
 */
package org.tmatesoft.gitx;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptions;

public class GxModuleFactory {
    private final GxGit host;

    public GxModuleFactory(GxGit host) {
        this.host = host;
    }

    public GxModule createModule(@NotNull GxRepositoryOptions repositoryOptions, @NotNull GxOptions moduleOptions) {
        return new GxModule(host, repositoryOptions, moduleOptions);
    }
}

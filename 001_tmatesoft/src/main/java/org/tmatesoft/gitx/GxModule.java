package org.tmatesoft.gitx;

import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.ref.GxRefMap;
import org.tmatesoft.gitx.ref.GxRefMapping;
import org.tmatesoft.gitx.ref.GxResolvedRef;

/**
 * Binds a shared GxGit to repository-level options and this module's own options.
 */
public class GxModule {
    @NotNull
    private final GxGit git;
    @NotNull
    private final GxRepositoryOptions repositoryOptions;
    @NotNull
    private final GxOptions moduleOptions;

    public GxModule(@NotNull GxGit git, @NotNull GxRepositoryOptions repositoryOptions, @NotNull GxOptions moduleOptions) {
        this.git = git;
        this.repositoryOptions = repositoryOptions;
        this.moduleOptions = moduleOptions;
    }

    @NotNull
    public GxGit getGit() {
        return git;
    }

    @NotNull
    public GxRepositoryOptions getRepositoryOptions() {
        return repositoryOptions;
    }

    @NotNull
    public GxOptions getModuleOptions() {
        return moduleOptions;
    }

    @NotNull
    public GxRefMap collectRefs(@NotNull GxRefMap repositoryRefs) {
        // When REF_MAPPING is unset, GxRefMapping.EMPTY is used instead.
        GxRefMapping refMapping = moduleOptions.get(GxOption.REF_MAPPING, GxRefMapping.EMPTY);

        GxRefMap.Builder builder = new GxRefMap.Builder();
        // Only the names of repositoryRefs are used, not their ids. Each mapped name is resolved
        // again through this module's git. A null mapping, or a module ref that does not resolve
        // (such as a name with a wildcard, which a spec with a wildcard on one side only maps to),
        // skips the ref.
        repositoryRefs.getRefs().keySet().forEach(ref -> {
            String moduleRef = refMapping.mapRepositoryRef(ref);
            GxResolvedRef resolvedRef = moduleRef == null || RefSpec.isWildcard(moduleRef) ? null : git.resolveRef(moduleRef);
            if (resolvedRef != null) {
                builder.addRef(resolvedRef);
            }
        });

        return builder.build();
    }
}

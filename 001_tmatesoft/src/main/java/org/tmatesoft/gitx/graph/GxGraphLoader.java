/*
 * Builds a GxGraph for a repository. It reads the current refs, applies the given deltas, drops
 * the metadata ref and opens one GxGraphWalk. The options then pick the modules tied to any
 * remaining ref, and each module gets a GxGraphModule holding the refs it collects from the
 * repository refs. The graph and all of its modules share the walk.
 */
package org.tmatesoft.gitx.graph;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxModuleFactory;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.meta.GxMetadataManager;
import org.tmatesoft.gitx.ref.GxRefDelta;
import org.tmatesoft.gitx.ref.GxRefMap;

public class GxGraphLoader {
    @NotNull
    private final GxModuleFactory moduleFactory;

    public GxGraphLoader(@NotNull GxModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    public GxGraph loadGraph(@NotNull GxRepository repository, @NotNull List<GxRefDelta> refDeltas) {
        // The metadata ref holds the repository options, not a head of the repository.
        GxRefMap repositoryRefs = new GxRefMap.Builder()
                .addAll(repository.readAllRefs().applyRefDeltas(refDeltas))
                .removeRef(GxMetadataManager.REFS_GITX_METADATA).build();
        // Because the walk is shared, a commit id resolves to the same object in the graph and in
        // every module, and flags set by one search are visible to all of them.
        GxGraphWalk walk = new GxGraphWalk(repository.getGit());
        List<GxGraphModule> modules = repository
                .getOptions()
                .getModulesByRefs(repositoryRefs.getRefs().keySet())
                .stream()
                .map(o -> moduleFactory.createModule(repository.getOptions(), o))
                .map(m -> new GxGraphModule(walk, m, m.collectRefs(repositoryRefs)))
                .collect(Collectors.toList());
        return new GxGraph(walk, repository, repositoryRefs, modules);
    }

}

/*
 * Pairs a module with the refs it owns and the walk of its graph, and loads the objects those refs
 * point at on first request, keeping them afterwards.
 */
package org.tmatesoft.gitx.graph;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxModule;
import org.tmatesoft.gitx.ref.GxRefMap;

public class GxGraphModule {
    @NotNull
    private final GxGraphWalk walk;
    @NotNull
    private final GxModule module;
    @NotNull
    private final GxRefMap moduleRefs;
    private GxObjectSet moduleHeads;

    public GxGraphModule(@NotNull GxGraphWalk walk, @NotNull GxModule module, @NotNull GxRefMap moduleRefs) {
        this.walk = walk;
        this.module = module;
        this.moduleRefs = moduleRefs;
        this.moduleHeads = null;
    }

    @NotNull
    public GxModule getModule() {
        return module;
    }

    @NotNull
    public GxObjectSet getModuleHeads() {
        if (moduleHeads == null) {
            // Loading goes through the shared walk, so the commits here are the same objects as in
            // the graph's repository heads.
            moduleHeads = walk.loadObjects(moduleRefs);
        }
        return moduleHeads;
    }

}

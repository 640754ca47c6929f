/*
 * Result of a merge-base search: the repository heads and module head that were compared, and the
 * three walk flags the search used for the repository side, the module side and the merge base.
 * GxGraph.findTails reads these flags to find the module's tails. The flags stay set on the walk's
 * commits until GxGraph.replaceMergeBase disposes them.
 */
package org.tmatesoft.gitx.graph;

import java.util.Set;

import org.eclipse.jgit.revwalk.RevFlag;
import org.jetbrains.annotations.NotNull;

public class GxMergeBase {
    @NotNull
    private final Set<GxGraphCommit> repositoryHeads;
    @NotNull
    private final RevFlag repositoryFlag;
    @NotNull
    private final GxGraphCommit moduleHead;
    @NotNull
    private final RevFlag moduleFlag;
    @NotNull
    private final RevFlag mergeBaseFlag;

    public GxMergeBase(
        @NotNull Set<GxGraphCommit> repositoryHeads,
        @NotNull RevFlag repositoryFlag,
        @NotNull GxGraphCommit moduleHead,
        @NotNull RevFlag moduleFlag,
        @NotNull RevFlag mergeBaseFlag
    ) {
        this.repositoryHeads = repositoryHeads;
        this.repositoryFlag = repositoryFlag;
        this.moduleHead = moduleHead;
        this.moduleFlag = moduleFlag;
        this.mergeBaseFlag = mergeBaseFlag;
    }

    @NotNull
    public Set<GxGraphCommit> getRepositoryHeads() {
        return repositoryHeads;
    }

    @NotNull
    public RevFlag getRepositoryFlag() {
        return repositoryFlag;
    }

    @NotNull
    public GxGraphCommit getModuleHead() {
        return moduleHead;
    }

    @NotNull
    public RevFlag getModuleFlag() {
        return moduleFlag;
    }

    @NotNull
    public RevFlag getMergeBaseFlag() {
        return mergeBaseFlag;
    }
}

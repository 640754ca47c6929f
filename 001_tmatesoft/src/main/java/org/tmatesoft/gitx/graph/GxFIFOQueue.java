/*
 * Typed wrapper over JGit's FIFORevQueue for GxGraphCommit: add appends, unpop puts a commit back
 * at the front, and next returns the oldest entry or null when empty.
 */
package org.tmatesoft.gitx.graph;

import org.eclipse.jgit.revwalk.FIFORevQueue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GxFIFOQueue {
    private final FIFORevQueue queue = new FIFORevQueue();

    public void add(@NotNull GxGraphCommit c) {
        queue.add(c);
    }

    public void unpop(@NotNull GxGraphCommit c) {
        queue.unpop(c);
    }

    @Nullable
    public GxGraphCommit next() {
        return (GxGraphCommit) queue.next();
    }

    public void clear() {
        queue.clear();
    }
}

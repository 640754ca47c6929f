/*
 * Wraps JGit's DateRevQueue, which hands out commits by commit time, and mirrors its contents in a
 * plain list so callers can see what is still queued. add and clear update both structures, next
 * removes the returned commit from both, and peek changes neither.
 */
package org.tmatesoft.gitx.graph;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.DateRevQueue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GxDateQueue {
    @NotNull
    private final DateRevQueue queue;
    private final List<GxGraphCommit> list;

    public GxDateQueue() {
        this.queue = new DateRevQueue();
        this.list = new ArrayList<>();
    }

    public void add(@NotNull GxGraphCommit c) {
        queue.add(c);
        list.add(c);
    }

    @Nullable
    public GxGraphCommit next() {
        GxGraphCommit next = (GxGraphCommit) queue.next();
        // keep the plain list in sync with the queue
        list.removeIf(commit -> commit == next);
        return next;
    }

    @Nullable
    public GxGraphCommit peek() {
        return (GxGraphCommit) queue.peek();
    }

    public void clear() {
        queue.clear();
        list.clear();
    }

    @NotNull
    public List<GxGraphCommit> toList() {
        // The live list is returned, not a copy; a caller that changes it puts it out of step with
        // the queue.
        return list;
    }
}

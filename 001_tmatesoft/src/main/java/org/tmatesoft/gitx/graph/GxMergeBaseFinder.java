/*
 * Finds merge bases between a set of repository head commits and one module head commit by walking
 * the shared graph walk backwards from all heads at once. Callers add the heads, set the module
 * head, then call run. The inner Helper queues commits through its date queue, treating commits
 * the graph maps onto a commit like extra parents. It spreads "reachable from repository" and
 * "reachable from module" flags down the ancestry and flags a commit as a merge base once both
 * have reached it. The flags, not a return value, carry the result into GxMergeBase.
 */
package org.tmatesoft.gitx.graph;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevFlagSet;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;

public class GxMergeBaseFinder {

    @NotNull
    private final GxGraph graph;

    /**
     * Insertion-ordered and free of duplicates; setup seeds the queue from this set in this order.
     */
    private Set<GxGraphCommit> repositoryHeads;
    /**
     * Null until setModuleHead is called, and run rejects a null value.
     */
    private GxGraphCommit moduleHead;

    public GxMergeBaseFinder(@NotNull GxGraph graph) {
        this.graph = graph;
        repositoryHeads = new LinkedHashSet<>();
        moduleHead = null;
    }

    @NotNull
    public GxGraph getGraph() {
        return graph;
    }

    /**
     * Returns the live set, so changes made through it are seen by the next run.
     */
    public Set<GxGraphCommit> getRepositoryHeads() {
        return repositoryHeads;
    }

    public void addRepositoryHead(@NotNull GxGraphCommit repositoryHead) {
        repositoryHeads.add(repositoryHead);
    }

    public GxGraphCommit getModuleHead() {
        return moduleHead;
    }

    public void setModuleHead(GxGraphCommit moduleHead) {
        this.moduleHead = moduleHead;
    }

    /**
     * Both the module head and at least one repository head must be set first; the search result
     * goes to the graph's replaceMergeBase, and that call's result is returned.
     */
    @NotNull
    public GxMergeBase run() {
        if (moduleHead == null) {
            throw new GxException("Unable to find a merge base: module commit is not set");
        }
        if (repositoryHeads == null || repositoryHeads.isEmpty()) {
            throw new GxException("Unable to find a merge base: repository commits are not set");
        }
        // A new Helper per call allocates fresh flags, so one finder can run more than once.
        Helper helper = new Helper();
        return graph.replaceMergeBase(helper.findMergeBase());
    }

    private class Helper {

        @NotNull
        private final GxDateQueue queue;

        @NotNull
        private final RevFlag repositoryFlag;

        @NotNull
        private final RevFlag moduleFlag;

        @NotNull
        private final RevFlagSet bothFlags;

        /**
         * Set on a commit reached from both sides when it is popped, and through carrying also on
         * its ancestors; it survives resetWalk so GxMergeBase can read it.
         */
        @NotNull
        private final RevFlag mergeBaseFlag;

        /**
         * Marks commits processed while not under a merge base, so carryOntoCommit can spot one
         * that becomes common only later.
         */
        @NotNull
        private final RevFlag popped;

        /**
         * Marks every commit ever queued, so the parent and mapping expansion in next queues each
         * commit once.
         */
        @NotNull
        private final RevFlag pending;

        /**
         * Allocates five flags on the shared walk. RevWalk has a limited number of flag bits:
         * resetWalk disposes popped and pending, and the next search on the graph the other three.
         */
        private Helper() {
            queue = new GxDateQueue();
            final GxGraphWalk walk = getGraph().getWalk();
            repositoryFlag = walk.newFlag("repository reachable");
            moduleFlag = walk.newFlag("module reachable");
            bothFlags = new RevFlagSet(Arrays.asList(repositoryFlag, moduleFlag));
            mergeBaseFlag = walk.newFlag("merge base");
            popped = walk.newFlag("popped");
            pending = walk.newFlag("pending");
        }

        @NotNull
        private GxGraphWalk getWalk() {
            return graph.getWalk();
        }

        /**
         * The finally block releases the per-search flags even when setup or walk throws.
         */
        private GxMergeBase findMergeBase() {
            try {
                setup();
                return walk();
            } finally {
                resetWalk();
            }
        }

        /**
         * Heads get pending too, so next does not queue them a second time when they turn up as
         * parents.
         */
        private void setup() {
            repositoryHeads.forEach(commit -> commit.add(repositoryFlag));
            repositoryHeads.forEach(commit -> commit.add(pending));
            repositoryHeads.forEach(queue::add);
            moduleHead.add(moduleFlag);
            moduleHead.add(pending);
            queue.add(moduleHead);
        }

        /**
         * Commits returned by next only keep the loop going; the result is read from the three
         * retained flags.
         */
        private GxMergeBase walk() {
            GxGraphCommit mergeBase;
            do {
                mergeBase = next();
            } while (mergeBase != null);
            return new GxMergeBase(repositoryHeads, repositoryFlag, moduleHead, moduleFlag, mergeBaseFlag);
        }

        private GxGraphCommit next() {

            while (true) {

                final GxGraphCommit commit = queue.next();
                if (commit == null) {
                    return null;
                }

                // Each unseen parent is parsed with the walk before it is queued.
                for (int i = 0; i < commit.getParentCount(); i++) {
                    final GxGraphCommit parent = commit.getParentCommit(i);
                    if (!parent.has(pending)) {
                        parent.parse(getWalk());
                        parent.add(pending);
                        queue.add(parent);
                    }
                }

                // Mapped commits are loaded by id and queued once, like parents, but are not
                // parsed here.
                final List<? extends GxOptions> commitsOptions = graph.getMappedCommits(commit);
                for (final GxOptions commitOptions : commitsOptions) {
                    final ObjectId mappedCommitId = commitOptions.get(GxOption.OBJECT_ID);
                    if (mappedCommitId != null) {
                        final GxGraphCommit mappedCommit = getWalk().loadCommit(mappedCommitId);
                        if (mappedCommit.has(pending)) {
                            continue;
                        }
                        mappedCommit.add(pending);
                        queue.add(mappedCommit);
                    }
                }

                // The carry holds whichever side flags the commit has, plus mergeBaseFlag when it
                // has both, so every ancestor of a merge base is marked as lying under it.
                final RevFlagSet carry = new RevFlagSet();
                if (commit.has(repositoryFlag)) {
                    carry.add(repositoryFlag);
                }
                if (commit.has(moduleFlag)) {
                    carry.add(moduleFlag);
                }

                final boolean isMergeBase = commit.has(repositoryFlag) && commit.has(moduleFlag);
                if (isMergeBase) {
                    carry.add(mergeBaseFlag);
                }

                carryOntoAncestry(commit, carry);

                // A merge base only gets mergeBaseFlag after this check, so a commit that has it
                // here lies under an earlier base. The walk stops once every queued
                // module-reachable commit lies under a base: for example, with X (module, under a
                // base) and Y (repository only) queued, it returns null.
                if (commit.has(mergeBaseFlag)) {
                    boolean queuedModuleCommitsAreMergeBases = queue.toList().stream()
                            .filter(queuedCommit -> queuedCommit.has(moduleFlag))
                            .allMatch(moduleCommit -> moduleCommit.has(mergeBaseFlag));
                    if (queuedModuleCommitsAreMergeBases) {
                        return null;
                    }
                } else {
                    // If this single-side commit later gets both flags, carryOntoCommit un-pops
                    // and re-queues it.
                    commit.add(popped);
                    if (isMergeBase) {
                        commit.add(mergeBaseFlag);
                        return commit;
                    }
                }
            }
        }

        /**
         * Walks the first-parent chain in a loop and recurses into other parents and mapped
         * commits. It descends into a branch only when carryOntoCommit reports that a flag was
         * missing there. For example, with carry {repositoryFlag}, a parent that already has
         * repositoryFlag is not descended, because its ancestry was flagged earlier.
         */
        private void carryOntoAncestry(@NotNull GxGraphCommit commit, @NotNull RevFlagSet carry) {
            while (true) {
                final List<? extends GxOptions> mappedCommits = graph.getMappedCommits(commit);
                if ((commit.getParents() == null || commit.getParentCount() == 0) && mappedCommits.isEmpty()) {
                    return;
                }
                if (commit.getParents() != null) {
                    // Index 0 is skipped because the loop below follows the first parent itself.
                    for (int i = 1; i < commit.getParentCount(); i++) {
                        final GxGraphCommit parent = commit.getParentCommit(i);
                        if (!carryOntoCommit(parent, carry)) {
                            carryOntoAncestry(parent, carry);
                        }
                    }
                }
                for (final GxOptions mappedCommitOptions : mappedCommits) {
                    final ObjectId mappedCommitId = mappedCommitOptions.get(GxOption.OBJECT_ID);
                    if (mappedCommitId != null) {
                        final GxGraphCommit mappedCommit = getWalk().loadCommit(mappedCommitId);
                        if (!carryOntoCommit(mappedCommit, carry)) {
                            carryOntoAncestry(mappedCommit, carry);
                        }
                    }
                }
                if (commit.getParents() == null || commit.getParentCount() == 0) {
                    return;
                }
                final GxGraphCommit firstParent = commit.getParentCommit(0);
                // Stops when the first parent already had every carried flag, or when
                // carryOntoCommit has already flagged its ancestry itself.
                if (carryOntoCommit(firstParent, carry)) {
                    break;
                }
                commit = firstParent;
            }
        }

        private boolean carryOntoCommit(@NotNull GxGraphCommit commit, @NotNull RevFlagSet carry) {
            // haveAll is taken before adding, so it says whether this commit already had the whole
            // carry.
            boolean haveAll = commit.hasAll(carry);
            commit.add(carry);
            // A commit popped with one side flag that now has both becomes a late merge base. It
            // is re-queued so next can flag it, its ancestry gets mergeBaseFlag at once, and
            // returning true stops the caller from descending again.
            if (commit.has(repositoryFlag) && commit.has(moduleFlag)
                    && commit.has(popped) && !commit.has(mergeBaseFlag)) {
                commit.remove(popped);
                queue.add(commit);

                final RevFlagSet newCarry = new RevFlagSet(carry);
                newCarry.add(mergeBaseFlag);
                carryOntoAncestry(commit, newCarry);

                return true;
            } else {
                return haveAll;
            }
        }

        private void resetWalk() {
            getWalk().disposeFlag(popped);
            getWalk().disposeFlag(pending);
            // JGit's resetRetain clears walk state but keeps the listed flags on commits for the
            // GxMergeBase built in walk.
            getWalk().resetRetain(mergeBaseFlag, repositoryFlag, moduleFlag);
        }

    }
}

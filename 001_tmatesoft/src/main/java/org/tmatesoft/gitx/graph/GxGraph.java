/*
 * Holds one loaded commit graph, which is a shared walk, the repository, its refs and its modules,
 * and runs merge-base and tail searches over it. Head objects behind the refs are loaded on first
 * request and kept. findMergeBase seeds a fresh GxMergeBaseFinder with one repository head and the
 * module head. findTails reads the three flags of the merge base it is given, so those flags must
 * still be allocated on the walk. close releases the walk and its reader.
 */
package org.tmatesoft.gitx.graph;

import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.ref.GxRefMap;

public class GxGraph {
    @NotNull
    private final GxRepository repository;
    @NotNull
    private final GxGraphWalk walk;
    @NotNull
    private final GxRefMap repositoryRefs;
    @NotNull
    private final List<GxGraphModule> modules;
    /**
     * Null until getRepositoryHeads first runs.
     */
    private GxObjectSet repositoryHeads;
    /**
     * Merge base last passed to replaceMergeBase; null before the first one.
     */
    private GxMergeBase mergeBase;

    public GxGraph(
        @NotNull GxGraphWalk walk,
        @NotNull GxRepository repository,
        @NotNull GxRefMap repositoryRefs,
        @NotNull List<GxGraphModule> modules
    ) {
        this.repository = repository;
        this.repositoryRefs = repositoryRefs;
        this.modules = modules;
        this.walk = walk;
        this.repositoryHeads = null;
    }

    @NotNull
    public GxRepository getRepository() {
        return repository;
    }

    @NotNull
    public GxGraphWalk getWalk() {
        return walk;
    }

    @NotNull
    public GxRefMap getRepositoryRefs() {
        return repositoryRefs;
    }

    @NotNull
    public List<GxGraphModule> getModules() {
        return modules;
    }

    public GxObjectSet getRepositoryHeads() {
        // Loaded once from repositoryRefs and reused on every later call.
        if (repositoryHeads == null) {
            repositoryHeads = walk.loadObjects(repositoryRefs);
        }
        return repositoryHeads;
    }

    public void close() {
        walk.close();
    }

    @NotNull
    public List<? extends GxOptions> getMappedCommits(@NotNull ObjectId objectId) {
        // Answered from the repository options by id, so the commit does not have to be loaded in
        // the walk.
        return getRepository().getOptions().getMappedObjects(objectId);
    }

    @NotNull
    public GxMergeBase findMergeBase(@NotNull GxGraphCommit repositoryCommit, @NotNull GxGraphCommit moduleCommit) {
        GxMergeBaseFinder mergeBaseFinder = new GxMergeBaseFinder(this);
        mergeBaseFinder.addRepositoryHead(repositoryCommit);
        mergeBaseFinder.setModuleHead(moduleCommit);
        return mergeBaseFinder.run();
    }

    /**
     * The flags of a merge-base search stay until the next search on this graph, which frees them.
     */
    @NotNull
    GxMergeBase replaceMergeBase(@NotNull GxMergeBase next) {
        if (mergeBase != null) {
            walk.disposeFlag(mergeBase.getRepositoryFlag());
            walk.disposeFlag(mergeBase.getModuleFlag());
            walk.disposeFlag(mergeBase.getMergeBaseFlag());
        }
        mergeBase = next;
        return next;
    }

    public GxTailSet findTails(@NotNull GxMergeBase mergeBase) {
        // The popped flag is temporary and is disposed in finally even when the search throws.
        RevFlag popped = walk.newFlag("popped");
        try {
            return findTails(mergeBase, popped);
        } finally {
            walk.disposeFlag(popped);
            // Resets the walk but keeps the three merge-base flags, so the same merge base can be
            // used again after the search.
            walk.resetRetain(mergeBase.getRepositoryFlag(), mergeBase.getModuleFlag(), mergeBase.getMergeBaseFlag());
        }
    }

    @NotNull
    private GxTailSet findTails(@NotNull GxMergeBase mergeBase, RevFlag popped) {
        // A module head that already carries the merge-base flag brings no new commits, so the
        // empty set is returned without walking.
        if (mergeBase.getModuleHead().has(mergeBase.getMergeBaseFlag())) {
            return GxTailSet.EMPTY;
        }

        GxTailSet.Builder builder = new GxTailSet.Builder();
        GxFIFOQueue queue = new GxFIFOQueue();
        queue.add(mergeBase.getModuleHead());

        // A tail is a root commit or a commit whose parents all lie in the merge base.
        while (true) {
            GxGraphCommit commit = queue.next();
            if (commit == null) {
                break;
            }

            // A commit can be queued more than once, once for each child that reaches it; popped
            // makes sure it is expanded only once.
            if (commit.has(popped)) {
                continue;
            }
            commit.add(popped);

            RevCommit[] parents = commit.getParents();
            // Parents are null when the commit's headers were never parsed; such a commit is
            // neither expanded nor counted as a tail.
            if (parents == null) {
                continue;
            }
            if (parents.length == 0) {
                builder.addCommit(commit);
                continue;
            }

            boolean allParentsAreMergeBase = true;
            for (RevCommit parent : parents) {
                // The walk stops at merge-base commits and queues other parents. Example: C has
                // parents A, which is flagged, and B, which is not; B is queued and C is no tail,
                // and if B's only parent is flagged, B becomes a tail.
                if (!parent.has(mergeBase.getMergeBaseFlag()) && !parent.has(popped)) {
                    queue.add((GxGraphCommit) parent);
                }
                if (!parent.has(mergeBase.getMergeBaseFlag())) {
                    allParentsAreMergeBase = false;
                }
            }
            if (allParentsAreMergeBase) {
                builder.addCommit(commit);
            }
        }

        return builder.build();
    }

}

/*
 * RevWalk that creates a GxGraphCommit for every commit, wraps tags, trees and blobs in one
 * GxGraphObject per id, and keeps a bounded cache of parsed commit bodies. loadObjects turns a ref
 * map into a GxObjectSet by parsing each target and sorting it by type, and commits are parsed
 * into the cache there. The walk tracks every commit it creates so disposeFlag can clear a flag
 * from all of them. dispose clears that list and the wrapper map together with the walk's own
 * state. close also closes the reader opened at construction.
 */
package org.tmatesoft.gitx.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdOwnerMap;
import org.eclipse.jgit.revwalk.RevBlob;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxGit;
import org.tmatesoft.gitx.cache.GxCache;
import org.tmatesoft.gitx.cache.GxSizeEstimator;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.ref.GxRefMap;
import org.tmatesoft.gitx.ref.GxResolvedRef;

public class GxGraphWalk extends RevWalk {
    /**
     * Shared by all walks; it counts every body at a flat 1024.
     */
    private static final CommitBodyEstimator ESTIMATOR = new CommitBodyEstimator();
    /**
     * Cache limit in estimator units: 0x400000 is 4194304, which at 1024 per body is room for 4096
     * bodies.
     */
    private static final long COMMITS_CACHE_LIMIT = 0x400000L;

    /**
     * Wrappers for tags, trees and blobs, one per id; commits are not stored here.
     */
    private final ObjectIdOwnerMap<GxGraphObject<?>> objects;
    private final GxCache<GxGraphCommit.Body> commitCache;
    /**
     * Every commit createCommit has produced; it grows with the walk until dispose.
     */
    private final List<GxGraphCommit> commits = new ArrayList<>();

    public GxGraphWalk(GxGit git) {
        // The reader is created here for this walk, and close closes it.
        super(git.newObjectReader());
        this.objects = new ObjectIdOwnerMap<>();
        this.commitCache = new GxCache<>(
                ESTIMATOR,
                COMMITS_CACHE_LIMIT
        );
    }

    public GxCache<GxGraphCommit.Body> getCommitCache() {
        return commitCache;
    }

    @NotNull
    public GxObjectSet loadObjects(@NotNull GxRefMap refs) {
        GxObjectSet.Builder builder = new GxObjectSet.Builder();
        for (GxResolvedRef ref : refs) {
            try {
                // parseAny does not peel, so an annotated tag ref yields the tag itself, not its
                // target.
                final RevObject object = parseAny(ref.getObjectId());
                if (object instanceof GxGraphCommit) {
                    final GxGraphCommit commit = (GxGraphCommit) object;
                    // Parses the commit body into the cache so the returned heads already carry
                    // author, committer and message.
                    commit.parse(this);
                    builder.addCommit(commit);
                } else if (object instanceof RevTag) {
                    final RevTag tag = (RevTag) object;
                    builder.addTag(wrap(tag));
                } else if (object instanceof RevTree) {
                    final RevTree tree = (RevTree) object;
                    builder.addTree(wrap(tree));
                } else if (object instanceof RevBlob) {
                    final RevBlob blob = (RevBlob) object;
                    builder.addBlob(wrap(blob));
                }
            } catch (IOException e) {
                // A missing or unreadable object aborts the whole load.
                throw GxException.wrap(e);
            }
        }
        return builder.build();
    }

    @NotNull
    private GxGraphTag wrap(@NotNull RevTag revTag) {
        // Reuses the wrapper already stored for this id, so repeated loads return the same object.
        GxGraphTag tag = (GxGraphTag) objects.get(revTag);
        if (tag == null) {
            tag = new GxGraphTag(revTag);
            objects.add(tag);
        }
        return tag;
    }

    @NotNull
    private GxGraphTree wrap(@NotNull RevTree revTree) {
        GxGraphTree tree = (GxGraphTree) objects.get(revTree);
        if (tree == null) {
            tree = new GxGraphTree(revTree);
            objects.add(tree);
        }
        return tree;
    }

    @NotNull
    private GxGraphBlob wrap(@NotNull RevBlob revBlob) {
        GxGraphBlob blob = (GxGraphBlob) objects.get(revBlob);
        if (blob == null) {
            blob = new GxGraphBlob(revBlob);
            objects.add(blob);
        }
        return blob;
    }

    public GxGraphCommit loadCommit(@NotNull ObjectId commitId) {
        // lookupCommit reads nothing; parse reads the body only the first time and caches it.
        return lookupCommit(commitId).parse(this);
    }

    @NotNull
    public GxGraphTag loadTag(@NotNull ObjectId tagId) {
        // An id already in the map is returned straight from it, without a lookup.
        if (objects.contains(tagId)) {
            return (GxGraphTag) objects.get(tagId);
        } else {
            return wrap(lookupTag(tagId));
        }
    }

    @NotNull
    public GxGraphTree loadTree(@NotNull ObjectId treeId) {
        return wrap(lookupTree(treeId));
    }

    public GxGraphBlob loadBlob(@NotNull ObjectId blobId) {
        return wrap(lookupBlob(blobId));
    }

    @Override
    public void close() {
        // A RevWalk built from a reader leaves that reader open on close, so it is closed here.
        getObjectReader().close();
        super.close();
    }

    @Override
    @NotNull
    public GxGraphCommit lookupCommit(final AnyObjectId id) {
        // This cast holds because createCommit below always builds a GxGraphCommit.
        return (GxGraphCommit) super.lookupCommit(id);
    }

    /**
     * Takes the flag off every commit of this walk before its bit is freed, so a flag made later
     * never starts out set. resetRetain clears only commits reached from marked starts, and the
     * graph code marks none.
     */
    @Override
    public void disposeFlag(RevFlag flag) {
        commits.forEach(commit -> commit.remove(flag));
        super.disposeFlag(flag);
    }

    @Override
    public void dispose() {
        super.dispose();
        // The tracked commits and the wrappers belong to the disposed walk, so they are dropped
        // with it.
        commits.clear();
        objects.clear();
    }

    @Override
    protected GxGraphCommit createCommit(AnyObjectId id) {
        GxGraphCommit commit = new GxGraphCommit(id);
        // Each new commit is recorded so disposeFlag can reach it.
        commits.add(commit);
        return commit;
    }

    private static class CommitBodyEstimator implements GxSizeEstimator<GxGraphCommit.Body> {
        @Override
        public long estimate(@NotNull GxGraphCommit.Body cacheData) {
            // The size is flat whatever the message length, so the cache limit caps the number of
            // bodies, not their real size.
            return 1024L;
        }
    }
}

/*
 * Records tail commits together with an index from each parent id to the commits naming it as a
 * parent. Builder.addCommit is fed commits one by one; it records each one as a tail and registers
 * it as a child of every parent. build then hands both collections to a GxTailSet without copying
 * them.
 */
package org.tmatesoft.gitx.graph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdOwnerMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.error.GxException;

public class GxTailSet {

    /**
     * Shared empty instance whose tail set is immutable.
     */
    public static final GxTailSet EMPTY = new GxTailSet(Collections.emptySet(), new ObjectIdOwnerMap<>());

    private final Set<GxGraphCommit> tails;

    /**
     * Maps a parent commit id to the Entry that lists its children.
     */
    private final ObjectIdOwnerMap<Entry> children;

    public GxTailSet(Set<GxGraphCommit> tails, ObjectIdOwnerMap<Entry> children) {
        this.tails = tails;
        this.children = children;
    }

    @NotNull
    public Set<GxGraphCommit> getTails() {
        return tails;
    }

    private static class Entry extends ObjectIdOwnerMap.Entry {

        /**
         * Stores the children compactly: null for none, one GxGraphCommit for one, and an array
         * for two or more; getChildrenCount throws on any other type.
         */
        private Object children = null;

        private Entry(ObjectId id) {
            super(id);
        }

        private int getChildrenCount() {
            if (children == null) {
                return 0;
            } else if (children instanceof GxGraphCommit) {
                return 1;
            } else if (children instanceof GxGraphCommit[]) {
                GxGraphCommit[] commits = (GxGraphCommit[]) children;
                return commits.length;
            } else {
                throw new GxException("Unknown type for the children list: %s", children.getClass().getSimpleName());
            }
        }

        /**
         * Duplicates are detected by object id. For example: adding A stores A, adding B turns it
         * into [A, B], and adding A again leaves it unchanged. Each further new child copies the
         * array into one that is one slot longer.
         */
        private void addChild(@NotNull GxGraphCommit child) {
            if (children == null) {
                children = child;
            } else if (children instanceof GxGraphCommit) {
                GxGraphCommit currentChild = (GxGraphCommit) children;
                if (!currentChild.getObjectId().equals(child.getObjectId())) {
                    children = new GxGraphCommit[] { currentChild, child };
                }
            } else if (children instanceof GxGraphCommit[]) {
                GxGraphCommit[] array = (GxGraphCommit[]) children;
                boolean present = false;
                for (GxGraphCommit entry : array) {
                    if (entry.getObjectId().equals(child.getObjectId())) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    GxGraphCommit[] newArray = new GxGraphCommit[array.length + 1];
                    System.arraycopy(array, 0, newArray, 0, array.length);
                    newArray[newArray.length - 1] = child;
                    children = newArray;
                }
            }
        }
    }

    public static class Builder {

        private final Set<GxGraphCommit> tails = new LinkedHashSet<>();

        private final ObjectIdOwnerMap<Entry> children = new ObjectIdOwnerMap<>();

        public void addCommit(@NotNull GxGraphCommit commit) {
            if (isTail(commit)) {
                tails.add(commit);
            }

            // A commit with null parents is still kept as a tail but adds no child links.
            RevCommit[] parents = commit.getParents();
            if (parents != null) {
                addChildren(commit, parents);
            }
        }

        private void addChildren(@NotNull GxGraphCommit commit, RevCommit[] parents) {
            for (RevCommit parent : parents) {
                // The entry for a parent is created the first time one of its children is added.
                Entry entry = children.get(parent.getId());
                if (entry == null) {
                    entry = new Entry(parent.getId());
                    children.add(entry);
                }
                entry.addChild(commit);
            }
        }

        private boolean isTail(@NotNull GxGraphCommit commit) {
            // GxGraph.findTails adds only the commits it found to be tails.
            return true;
        }

        @NotNull
        public GxTailSet build() {
            return new GxTailSet(tails, children);
        }
    }
}

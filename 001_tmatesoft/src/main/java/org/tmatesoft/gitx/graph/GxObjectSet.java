/*
 * Immutable grouping of graph commits, tags, trees and blobs, each set insertion-ordered and
 * without duplicates. Objects are collected through Builder and fixed by build.
 */
package org.tmatesoft.gitx.graph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class GxObjectSet {

    @NotNull
    private final Set<GxGraphCommit> commits;

    @NotNull
    private final Set<GxGraphTag> tags;

    @NotNull
    private final Set<GxGraphTree> trees;

    @NotNull
    private final Set<GxGraphBlob> blobs;

    /**
     * Wraps the builder's sets in unmodifiable views, not copies, so objects added to the same
     * builder after build still show up here.
     */
    public GxObjectSet(@NotNull Builder builder) {
        commits = Collections.unmodifiableSet(builder.commits);
        tags = Collections.unmodifiableSet(builder.tags);
        trees = Collections.unmodifiableSet(builder.trees);
        blobs = Collections.unmodifiableSet(builder.blobs);
    }

    @NotNull
    public Set<GxGraphCommit> getCommits() {
        return commits;
    }

    @NotNull
    public Set<GxGraphTag> getTags() {
        return tags;
    }

    @NotNull
    public Set<GxGraphTree> getTrees() {
        return trees;
    }

    @NotNull
    public Set<GxGraphBlob> getBlobs() {
        return blobs;
    }

    /**
     * Each add call ignores an object its set already holds; build may be called more than once
     * and every result shares these sets.
     */
    public static class Builder {

        @NotNull
        private final Set<GxGraphCommit> commits = new LinkedHashSet<>();

        @NotNull
        private final Set<GxGraphTag> tags = new LinkedHashSet<>();

        @NotNull
        private final Set<GxGraphTree> trees = new LinkedHashSet<>();

        @NotNull
        private final Set<GxGraphBlob> blobs = new LinkedHashSet<>();

        public void addCommit(@NotNull GxGraphCommit commit) {
            commits.add(commit);
        }

        public void addTag(@NotNull GxGraphTag tag) {
            tags.add(tag);
        }

        public void addTree(@NotNull GxGraphTree tree) {
            trees.add(tree);
        }

        public void addBlob(@NotNull GxGraphBlob blob) {
            blobs.add(blob);
        }

        public GxObjectSet build() {
            return new GxObjectSet(this);
        }
    }
}

/*
 * Holds an ordered, read-only map from ref name to resolved ref and derives views and changes from
 * it. Maps come from a text stream, from JGit refs or from the Builder, and the constructor copies
 * the given entries, so later changes to a source map do not show through. diff turns two maps
 * into a list of GxRefDelta, and applyRefDeltas plays such a list onto a map to get a new one.
 */
package org.tmatesoft.gitx.ref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

public class GxRefMap implements Iterable<GxResolvedRef> {
    /**
     * Shared empty instance; lookups on it return null or the zero id.
     */
    public static final GxRefMap EMPTY = new GxRefMap(Collections.emptyMap());

    @NotNull
    private final Map<String, GxResolvedRef> refs;

    public GxRefMap(@Nullable Map<String, GxResolvedRef> refs) {
        // A null map becomes empty; otherwise entries are copied in iteration order and wrapped
        // read-only, so callers, including Builder, may keep changing their own map.
        this.refs = refs == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(refs));
    }

    /**
     * Each line goes through GxResolvedRef.fromString, and the reader uses the platform default
     * charset. The stream is read to its end and is not closed here.
     */
    @NotNull
    public static GxRefMap readFrom(@NotNull InputStream input) throws GxException {
        final BufferedReader br = new BufferedReader(new InputStreamReader(input));
        final Map<String, GxResolvedRef> refs = new LinkedHashMap<>();

        for (;;) {
            String line;
            try {
                line = br.readLine();
            } catch (IOException ioException) {
                throw GxException.wrap(ioException);
            }

            if (line == null) break;
            GxResolvedRef resolvedRef = GxResolvedRef.fromString(line);
            // A later line with a name already seen replaces the earlier value but keeps its first
            // position.
            refs.put(resolvedRef.getName(), resolvedRef);
        }

        return new GxRefMap(refs);
    }

    public static GxRefMap create(Map<String, Ref> refs) {
        final Map<String, GxResolvedRef> map = new LinkedHashMap<>();
        for (Map.Entry<String, Ref> entry : refs.entrySet()) {
            final GxResolvedRef resolvedRef = GxResolvedRef.fromRef(entry.getValue());
            map.put(resolvedRef.getName(), resolvedRef);
        }
        return new GxRefMap(Collections.unmodifiableMap(map));
    }

    public boolean isEmpty() {
        return refs.isEmpty();
    }

    @NotNull
    public Map<String, GxResolvedRef> getRefs() {
        return refs;
    }

    @Nullable
    public GxResolvedRef getRef(@NotNull String name) {
        return refs.get(name);
    }

    @Nullable
    public ObjectId getObjectId(@NotNull String name) {
        final GxResolvedRef ref = refs.get(name);
        if (ref == null) {
            return null;
        } else {
            return ref.getObjectId();
        }
    }

    /**
     * Compares by id value, so the returned map lists matching refs in this map's order; no match
     * gives an empty map.
     */
    @NotNull
    public GxRefMap getRefsOnCommit(@NotNull ObjectId objectId) {
        final Builder builder = new Builder();
        for (GxResolvedRef ref : refs.values()) {
            if (objectId.copy().equals(ref.getObjectId())) {
                builder.addRef(ref);
            }
        }
        return builder.build();
    }

    /**
     * Groups refs by the id they point to; ids appear in the order of their first ref. Example:
     * a→X, b→Y, c→X gives X→{a, c}, Y→{b}.
     */
    @NotNull
    public Map<ObjectId, GxRefMap> reverseMap() {
        final Map<ObjectId, Builder> builders = new LinkedHashMap<>(refs.size());
        for (GxResolvedRef ref: refs.values()) {
            final Builder builder = builders.computeIfAbsent(ref.getObjectId(), (k) -> new Builder());
            builder.addRef(ref);
        }
        final Map<ObjectId, GxRefMap> result = new LinkedHashMap<>(builders.size());
        for (Map.Entry<ObjectId, Builder> e: builders.entrySet()) {
            result.put(e.getKey(), e.getValue().build());
        }
        return result;
    }

    /**
     * Walks the union of names, old names first, then names found only in newRefs; a side that
     * lacks a name counts as the zero id, and unchanged names are dropped. Example: old {a→X,
     * b→Y}, new {a→X, c→Z} gives b: Y→zero (a deletion), then c: zero→Z (an addition).
     */
    @NotNull
    public List<GxRefDelta> diff(@NotNull GxRefMap newRefs) {
        final GxRefMap oldRefs = this;

        Set<String> allRefNames = new LinkedHashSet<>();
        for (GxResolvedRef oldRef : oldRefs) {
            allRefNames.add(oldRef.getName());
        }
        for (GxResolvedRef newRef : newRefs) {
            allRefNames.add(newRef.getName());
        }

        List<GxRefDelta> result = new ArrayList<>(allRefNames.size());
        for (String refName: allRefNames) {
            final ObjectId oldObjectId = oldRefs.getObjectIdOrZero(refName);
            final ObjectId newObjectId = newRefs.getObjectIdOrZero(refName);
            final GxRefDelta refDelta = new GxRefDelta(refName, oldObjectId, newObjectId);
            if (!refDelta.isNoChange()) {
                result.add(refDelta);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Used by diff, where a missing name must read as the zero id so that additions and deletions
     * are recognized.
     */
    @NotNull
    public ObjectId getObjectIdOrZero(@NotNull String name) {
        final GxResolvedRef ref = refs.get(name);
        if (ref == null) {
            return ObjectId.zeroId();
        } else {
            return ref.getObjectId();
        }
    }

    @Override
    public int hashCode() {
        // Map equality ignores entry order, so two maps with the same entries in a different order
        // are equal and hash alike.
        return refs.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GxRefMap that = (GxRefMap) o;

        return refs.equals(that.refs);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (GxResolvedRef resolvedRef : refs.values()) {
            buffer.append(resolvedRef.toString());
            buffer.append('\n');
        }
        return buffer.toString();
    }

    @NotNull
    @Override
    public Iterator<GxResolvedRef> iterator() {
        return refs.values().iterator();
    }

    public Collection<ObjectId> getAllObjectIds() {
        LinkedHashSet<ObjectId> objectIds = new LinkedHashSet<>(refs.size());
        for (GxResolvedRef ref : refs.values()) {
            objectIds.add(ref.getObjectId());
        }
        return objectIds;
    }

    /**
     * Starts from a copy of this map, then applies the deltas in list order: deletions remove the
     * name, and every other delta sets the name to its new id. Later deltas for the same name
     * override earlier ones, and this map is left unchanged.
     */
    @NotNull
    public GxRefMap applyRefDeltas(List<GxRefDelta> refDeltas) {
        final Builder builder = new Builder();

        for (GxResolvedRef ref : refs.values()) {
            builder.addRef(ref);
        }

        for (GxRefDelta refDelta : refDeltas) {
            if (refDelta.isDeletion()) {
                builder.removeRef(refDelta.getRefName());
            } else {
                builder.addRef(refDelta.getRefName(), refDelta.getNewObjectId());
            }
        }

        return builder.build();
    }

    /**
     * Collects refs by name in insertion order; adding a name already present replaces its ref in
     * place. build can be called repeatedly because the constructor copies the map each time.
     */
    public static class Builder {
        private final Map<String, GxResolvedRef> refs = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder addRef(GxResolvedRef ref) {
            refs.put(ref.getName(), ref);
            return this;
        }

        public Builder addRef(@NotNull String ref, @NotNull ObjectId objectId) {
            refs.put(ref, new GxResolvedRef(ref, objectId.copy()));
            return this;
        }

        public Builder addAll(GxRefMap newRefs) {
            refs.putAll(newRefs.getRefs());
            return this;
        }

        public Builder removeRef(@NotNull String ref) {
            refs.remove(ref);
            return this;
        }

        public boolean isEmpty() {
            return refs.isEmpty();
        }

        public GxRefMap build() {
            return new GxRefMap(refs);
        }
    }
}

/*
 * Holds one tree level's entries keyed by name. A tree is loaded from a TreeWalk or started empty,
 * edited by adding, looking up and removing entries, and written back as a git tree object. A
 * frozen copy of the loaded map is kept beside the live map, so isModified notices added and
 * removed entries as well as changed ones. write sorts the entries into git order and skips
 * deleted ones. Iteration runs over a snapshot, so callers may add or remove entries inside a
 * loop.
 */
package org.tmatesoft.gitx.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

public class GxTree implements Iterable<GxEntry> {

  @NotNull
  private final Map<String, GxEntry> originalEntries;
  @NotNull
  private final Map<String, GxEntry> entries;

  private GxTree() {
    // An empty tree has no originals, so adding any entry makes the two maps differ and the tree
    // report modified.
    this.originalEntries = Collections.emptyMap();
    this.entries = new TreeMap<>();
  }

  private GxTree(final TreeMap<String, GxEntry> entries) {
    // Both maps hold the same entry objects, so an id changed on an entry is invisible to the map
    // comparison in isModified and has to be caught by asking each entry.
    this.originalEntries = Collections.unmodifiableMap(new TreeMap<>(entries));
    this.entries = new TreeMap<>(originalEntries);
  }

  @NotNull
  public static GxTree load(@NotNull TreeWalk treeWalk, int idx) throws GxException {
    TreeMap<String, GxEntry> entries = new TreeMap<>();

    try {
      // Fills tree with every entry the walk yields
      while (treeWalk.next()) {
        String name = treeWalk.getNameString();
        entries.put(name, GxEntry.newEntry(name, treeWalk.getFileMode(idx), treeWalk.getObjectId(idx)));
      }
    } catch (IOException e) {
      throw GxException.wrap(e);
    }

    return new GxTree(entries);
  }

  @NotNull
  public static GxTree newEmptyTree() {
    return new GxTree();
  }

  /**
   * Writes the sorted entries as a tree object through the given inserter.
   * Deleted entries are skipped.
   */
  @NotNull
  public ObjectId write(@NotNull ObjectInserter objectInserter) throws GxException {
    final TreeFormatter formatter = new TreeFormatter();

    final GxEntry[] buffer = entries.values().toArray(new GxEntry[entries.size()]);
    // The TreeMap keeps plain string order, which differs from git's rule of treating tree names
    // as ending in '/', so the entries are re-sorted with GxEntry.compareTo.
    Arrays.sort(buffer);

    for (GxEntry entry: buffer) {
      // Filter out deleted entries
      if (!entry.isDeleted()) {
        formatter.append(entry.getName(), entry.getFileMode(), entry.getObjectId());
      }
    }
    try {
      return formatter.insertTo(objectInserter);
    } catch (IOException e) {
      throw GxException.wrap(e);
    }
  }

  @NotNull
  public Map<String, GxEntry> getEntries() {
    return entries;
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public GxEntry addEntry(@NotNull String name, @NotNull FileMode mode, @NotNull ObjectId objectId) {
    return addEntry(GxEntry.newEntry(name, mode, objectId));
  }

  public GxEntry addEntry(@NotNull GxEntry entry) {
    entries.put(entry.getName(), entry);
    return entry;
  }

  @Nullable
  public GxEntry getEntry(@NotNull String name) {
    return entries.get(name);
  }

  public GxEntry removeEntry(String name) {
    return entries.remove(name);
  }

  public void removeDeletedEntries() {
    // Removes both null values and entries whose id is all zeros, after which write and isModified
    // no longer see them.
    entries.entrySet().removeIf(e -> e.getValue() == null || e.getValue().isDeleted());
  }

  @Override
  @NotNull
  public Iterator<GxEntry> iterator() {
    // The copy lets callers change the tree while iterating without a
    // ConcurrentModificationException.
    List<GxEntry> copy = new ArrayList<>(entries.values());
    return copy.iterator();
  }

  public boolean isModified() {
    for (final GxEntry entry: entries.values()) {
      if (entry.isModified())
        return true;
    }
    // Catches added or removed names, which the per-entry loop cannot see.
    return !originalEntries.equals(entries);
  }

  @Override
  public int hashCode() {
    // Only the entries, as equals compares only them.
    return entries.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GxTree otherEntries = (GxTree) o;

    // The original entries are ignored, so two trees with the same current entries are equal
    // however they were loaded.
    if (!entries.equals(otherEntries.entries)) return false;

    return true;
  }
}

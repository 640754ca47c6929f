/*
 * Base of the tree entry types, holding a name, a file mode, the id the entry was created with, a
 * current id that edits replace, and a set of flags. newEntry picks the subclass from the mode. A
 * current id of all zeros marks the entry deleted, and isModified compares the current id with the
 * original. compareTo orders entries the way git orders tree entries. equals and hashCode use
 * name, mode and current id, ignoring the original id and flags.
 */
package org.tmatesoft.gitx.tree;

import java.util.EnumSet;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.util.Paths;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxObjectType;
import org.tmatesoft.gitx.GxUtil;

public abstract class GxEntry implements Comparable<GxEntry> {

  /**
   * Root entry name
   */
  public static final String ROOT_ENTRY_NAME = "";

  @NotNull
  private final String name;
  @NotNull
  private final FileMode fileMode;
  /**
   * Fixed at construction; it is the baseline that isModified and toString compare against.
   */
  @NotNull
  private final ObjectId originalObjectId;

  /**
   * getFlags hands out this set itself, so callers change it in place.
   */
  @NotNull
  private final EnumSet<GxFlag> flags;

  /**
   * Current object id.
   * If object was changed, then this value should be modified.
   * If object was deleted, then this value should be all zeroes.
   */
  @NotNull
  private ObjectId objectId;

  public GxEntry(@NotNull String name, @NotNull FileMode fileMode, @NotNull ObjectId originalObjectId) {
    this.name = name;
    this.fileMode = fileMode;
    this.originalObjectId = originalObjectId;
    // Both ids start equal, so a fresh entry reports itself unmodified.
    this.objectId = originalObjectId;

    this.flags = EnumSet.noneOf(GxFlag.class);
  }

  @NotNull
  public static GxEntry newEntry(@NotNull String name, @NotNull FileMode mode, @NotNull ObjectId objectId) {
    GxEntry entry;
    // Only these two modes give file entries; TREE gives a tree entry, and every other mode, such
    // as symlinks and gitlinks, falls to a special entry.
    if (mode == FileMode.EXECUTABLE_FILE || mode == FileMode.REGULAR_FILE) {
      entry = new GxFileEntry(name, mode, objectId);
    } else if (mode == FileMode.TREE) {
      entry = new GxTreeEntry(name, mode, objectId);
    } else {
      entry = new GxSpecialEntry(name, mode, objectId);
    }
    return entry;
  }

  /**
   * @return entry object type:
   *   <li>BLOB for regular and executable files</li>
   *   <li>TREE for GxTreeEntry only</li>
   *   <li>COMMIT for other (special) entries</li>
   */
  @NotNull
  public abstract GxObjectType getObjectType();

  public boolean isRoot() {
    return ROOT_ENTRY_NAME.equals(name);
  }

  @NotNull
  public ObjectId getOriginalObjectId() {
    return originalObjectId;
  }

  public boolean hasFlag(GxFlag flag) {
    return getFlags().contains(flag);
  }

  @NotNull
  public EnumSet<GxFlag> getFlags() {
    return flags;
  }

  public void addFlag(@NotNull GxFlag flag) {
    getFlags().add(flag);
  }

  public void removeFlag(@NotNull GxFlag flag) {
    getFlags().remove(flag);
  }

  @NotNull
  public ObjectId getObjectId() {
    return objectId;
  }

  public void setObjectId(@NotNull ObjectId objectId) {
    this.objectId = objectId;
  }

  public void markDeleted() {
    setObjectId(ObjectId.zeroId());
  }

  /**
   * Deletion counts as a change even when the original id was itself all zeros.
   */
  public boolean isModified() {
    if (isDeleted()) {
      return true;
    }
    return !AnyObjectId.equals(originalObjectId, objectId);
  }

  public boolean isDeleted() {
    return AnyObjectId.equals(ObjectId.zeroId(), objectId);
  }

  /**
   * Frees resources like all loaded blobs and trees
   */
  public void unload() {
    // do not do anything by default
  }

  // Comparable

  @Override
  public int compareTo(@NotNull GxEntry e) {
    byte[] rawName1 = GxUtil.encode(getName());
    byte[] rawName2 = GxUtil.encode(e.getName());
    // Mode bits make a tree name compare as if it ended in '/', so a file "a.txt" sorts before a
    // tree "a" because '.' is below '/'.
    return Paths.compare(rawName1, 0, rawName1.length, getFileMode().getBits()
      , rawName2, 0, rawName2.length, e.getFileMode().getBits());
  }

  // Getters and setters

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public FileMode getFileMode() {
    return fileMode;
  }

  // Object

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + fileMode.hashCode();
    result = 31 * result + objectId.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GxEntry other = (GxEntry) o;

    if (!name.equals(other.name)) return false;
    if (!fileMode.equals(other.fileMode)) return false;
    if (!objectId.equals(other.objectId)) return false;

    return true;
  }

  @Override
  public String toString() {
    return toString("");
  }

  /**
   * Prints indent, name, mode, one letter per flag if any, the original id, then " deleted" or "
   * -> " and the current id when it differs.
   */
  public String toString(String indent) {
    StringBuilder buffer = new StringBuilder();
    buffer.append(indent);
    buffer.append(name);
    buffer.append(" ");
    buffer.append(fileMode.toString());
    buffer.append(" ");

    if (!flags.isEmpty()) {
      // EnumSet iterates in declaration order, so the letters always appear in the same order.
      for (GxFlag flag : flags) {
        buffer.append(flag.toLetter());
      }
      buffer.append(" ");
    }

    buffer.append(originalObjectId);
    // Deletion is tested first because the all-zero id also differs from the original and would
    // otherwise print as a change.
    if (AnyObjectId.equals(ObjectId.zeroId(), objectId)) {
      buffer.append(" deleted");
    } else if (!AnyObjectId.equals(originalObjectId, objectId)) {
      buffer.append(" -> ");
      buffer.append(objectId.name());
    }
    buffer.append("]");
    return buffer.toString();
  }

}

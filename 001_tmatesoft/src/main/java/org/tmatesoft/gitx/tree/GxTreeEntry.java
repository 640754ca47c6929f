/*
 * Tree-mode entry that can carry its loaded subtree. Once a subtree is set, modification,
 * equality, hashing, iteration and printing follow it. Before that, or after unload, the entry
 * acts as a plain entry with no children, and getLoadedTree throws.
 */
package org.tmatesoft.gitx.tree;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.GxObjectType;
import org.tmatesoft.gitx.error.GxException;

public class GxTreeEntry extends GxEntry implements Iterable<GxEntry> {

  @Nullable
  private GxTree tree;

  public GxTreeEntry(@NotNull String name, @NotNull FileMode fileMode, @NotNull ObjectId originalObjectId) {
    super(name, fileMode, originalObjectId);
  }

  @Override
  @NotNull
  public GxObjectType getObjectType() {
    return GxObjectType.TREE;
  }

  @Override
  public boolean isModified() {
    // With no subtree loaded, only the entry's own id is compared with the original.
    if (tree == null) {
      return super.isModified();
    }
    // With a subtree loaded, its contents decide and the entry's own id is not consulted.
    return tree.isModified();
  }

  @Override
  public void unload() {
    super.unload();
    // Dropping the subtree reverts the entry to id-only behaviour, and getLoadedTree throws until
    // setTree is called again.
    this.tree = null;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (tree != null ? tree.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    GxTreeEntry entry = (GxTreeEntry) o;

    if (tree != null ? !tree.equals(entry.tree) : entry.tree != null) return false;

    return true;
  }

  @Override
  public String toString(String indent) {
    StringBuilder buffer = new StringBuilder();
    buffer.append(indent);
    buffer.append(super.toString(indent));
    if (tree != null) {
      // Each child is printed on its own line, indented two more spaces per level.
      for (GxEntry entry: tree) {
        buffer.append("\n");
        buffer.append(entry.toString(indent + "  "));
      }
    }
    return buffer.toString();
  }

  @Nullable
  public GxTree getTree() {
    return tree;
  }

  public void setTree(@NotNull GxTree tree) {
    this.tree = tree;
  }

  @NotNull
  public GxTree getLoadedTree() throws GxException {
    if (tree == null) {
      throw new GxException("Tree is not loaded for entry '%s' %s %s", getName(), getFileMode(), getObjectId());
    }
    return tree;
  }

  // Iterable

  @Override
  @NotNull
  public Iterator<GxEntry> iterator() {
    // An unloaded entry iterates as empty instead of failing.
    if (tree == null) {
      return Collections.<GxEntry>emptyList().iterator();
    }
    return tree.iterator();
  }
}

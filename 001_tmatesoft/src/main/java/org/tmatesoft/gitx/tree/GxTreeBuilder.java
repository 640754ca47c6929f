/*
 * Builds git trees bottom-up through one ObjectInserter. The file methods insert blobs and return
 * entries for them, and tree writes a subtree at once and returns a tree entry. root collects
 * top-level entries until write stores the root tree. Because a subtree is written when tree is
 * called, all of its entries must be built before that call.
 */
package org.tmatesoft.gitx.tree;

import java.io.IOException;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxUtil;
import org.tmatesoft.gitx.error.GxException;

public class GxTreeBuilder {

  @NotNull
  private final ObjectInserter objectInserter;

  @NotNull
  private final GxTree root;

  public GxTreeBuilder(@NotNull ObjectInserter objectInserter) {
    this.objectInserter = objectInserter;
    this.root = GxTree.newEmptyTree();
  }

  @NotNull
  public ObjectId write() {
    return root.write(objectInserter);
  }

  public void root(GxEntry... entries) {
    for (GxEntry entry: entries) {
      root.addEntry(entry);
    }
  }

  public GxTreeEntry tree(@NotNull String name, GxEntry... entries) {
    GxTree tree = GxTree.newEmptyTree();
    for (GxEntry entry: entries) {
      tree.addEntry(entry);
    }

    // The subtree is stored right away, so entries passed in cannot change it afterwards.
    ObjectId treeId = tree.write(objectInserter);
    return new GxTreeEntry(name, FileMode.TREE, treeId);
  }

  @NotNull
  public GxEntry file(@NotNull String name, @NotNull String text) {
    return file(name, FileMode.REGULAR_FILE, text);
  }

  @NotNull
  public GxEntry file(@NotNull String name, @NotNull FileMode mode, @NotNull String text) {
    byte[] data = GxUtil.encode(text);
    ObjectId blobId;
    try {
      // The text is encoded with GxUtil.encode before insertion, so identical text gives the same
      // blob id.
      blobId = objectInserter.insert(Constants.OBJ_BLOB, data);
    } catch (IOException e) {
      throw GxException.wrap(e);
    }
    return file(name, mode, blobId);
  }

  @NotNull
  public GxEntry file(@NotNull String name, @NotNull ObjectId blobId) {
    // Goes through newEntry, which always yields a file entry for the regular mode.
    return GxEntry.newEntry(name, FileMode.REGULAR_FILE, blobId);
  }

  @NotNull
  public GxFileEntry file(@NotNull String name, @NotNull FileMode mode, @NotNull ObjectId blobId) {
    // Unlike the overload above, this one builds a file entry directly with whatever mode is
    // given.
    return new GxFileEntry(name, mode, blobId);
  }
}

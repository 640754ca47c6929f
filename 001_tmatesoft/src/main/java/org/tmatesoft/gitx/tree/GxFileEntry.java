/*
 * Entry for regular and executable files, reported as a BLOB; everything else is inherited from
 * GxEntry.
 */
package org.tmatesoft.gitx.tree;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxObjectType;

public class GxFileEntry extends GxEntry {

  public GxFileEntry(@NotNull String name, @NotNull FileMode fileMode, @NotNull ObjectId originalObjectId) {
    super(name, fileMode, originalObjectId);
  }

  @Override
  @NotNull
  public GxObjectType getObjectType() {
    return GxObjectType.BLOB;
  }
}

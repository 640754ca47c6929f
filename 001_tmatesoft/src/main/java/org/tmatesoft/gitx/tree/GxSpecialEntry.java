/*
 * Entry for any mode that newEntry maps to neither a file nor a tree, such as symbolic links and
 * gitlinks; it is reported as a COMMIT.
 */
package org.tmatesoft.gitx.tree;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxObjectType;

public class GxSpecialEntry extends GxEntry {

  public GxSpecialEntry(@NotNull String name, @NotNull FileMode fileMode, @NotNull ObjectId originalObjectId) {
    super(name, fileMode, originalObjectId);
  }

  @Override
  @NotNull
  public GxObjectType getObjectType() {
    return GxObjectType.COMMIT;
  }
}

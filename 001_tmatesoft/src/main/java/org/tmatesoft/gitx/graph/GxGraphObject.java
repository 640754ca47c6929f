/*
 * Base for non-commit graph objects. It is an entry of JGit's ObjectIdOwnerMap keyed by the
 * wrapped object's id, which lets GxGraphWalk keep one wrapper per id.
 */
package org.tmatesoft.gitx.graph;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdOwnerMap;
import org.eclipse.jgit.revwalk.RevObject;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.GxObjectType;

public abstract class GxGraphObject<O extends RevObject> extends ObjectIdOwnerMap.Entry {
    @NotNull
    final O revObject;

    public GxGraphObject(@NotNull O revObject) {
        super(revObject);
        this.revObject = revObject;
    }

    @NotNull
    public ObjectId getObjectId() {
        // Returns a detached copy of the id, not the mutable RevObject itself.
        return revObject.copy();
    }

    @NotNull
    public GxObjectType getObjectType() {
        return GxObjectType.fromObjectType(revObject.getType());
    }

}

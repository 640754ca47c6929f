/*
 * Tree entry that GxGraphWalk keeps once per tree id in its object map.
 */
package org.tmatesoft.gitx.graph;

import org.eclipse.jgit.revwalk.RevTree;
import org.jetbrains.annotations.NotNull;

public class GxGraphTree extends GxGraphObject<RevTree> {
    public GxGraphTree(@NotNull RevTree revObject) {
        super(revObject);
    }

}

/*
 * Tag entry that GxGraphWalk keeps once per tag id in its object map.
 */
package org.tmatesoft.gitx.graph;

import org.eclipse.jgit.revwalk.RevTag;
import org.jetbrains.annotations.NotNull;

public class GxGraphTag extends GxGraphObject<RevTag> {

    public GxGraphTag(@NotNull RevTag revObject) {
        super(revObject);
    }

}

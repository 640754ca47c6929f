/*
 * Blob entry that GxGraphWalk keeps once per blob id in its object map.
 */
package org.tmatesoft.gitx.graph;

import org.eclipse.jgit.revwalk.RevBlob;
import org.jetbrains.annotations.NotNull;

public class GxGraphBlob extends GxGraphObject<RevBlob> {
    public GxGraphBlob(@NotNull RevBlob revObject) {
        super(revObject);
    }

}

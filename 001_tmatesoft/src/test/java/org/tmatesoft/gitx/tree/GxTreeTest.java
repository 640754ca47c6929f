/*
 * Builds a tree with `GxTreeBuilder`, loads it into a `GxTree` through a `TreeWalk`, then deletes
 * and adds entries and writes the result back. The `paths` helper lists file paths with a
 * recursive walk, and one added blob's content is read back. The inserter is flushed after each
 * write so the walks can read the new objects.
 */
package org.tmatesoft.gitx.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.gitx.GxTestRepository;
import org.tmatesoft.gitx.GxUtil;

class GxTreeTest {
    @TempDir
    File dir;

    @Test
    void buildsLoadsAndEditsTrees() throws Exception {
        try (GxTestRepository test = new GxTestRepository(dir);
             ObjectInserter inserter = test.getRepository().newObjectInserter()) {
            Repository repository = test.getRepository();
            GxTreeBuilder builder = new GxTreeBuilder(inserter);
            // The root holds file f.txt and a subtree dir containing a.txt.
            builder.root(builder.file("f.txt", "text"), builder.tree("dir", builder.file("a.txt", "a")));
            ObjectId rootId = builder.write();
            // Without the flush, the `TreeWalk` in `paths` could not read the inserted objects.
            inserter.flush();
            assertEquals(Arrays.asList("dir/a.txt", "f.txt"), paths(repository, rootId));

            GxTree root;
            try (TreeWalk walk = new TreeWalk(repository)) {
                walk.addTree(rootId);
                root = GxTree.load(walk, 0);
            }
            // A freshly loaded tree is unmodified; the deletion and additions below switch
            // `isModified` to true.
            assertFalse(root.isModified());
            root.getEntry("f.txt").markDeleted();
            // Only the blob id of this entry is used, for both new entries; its content is the
            // string "b".
            ObjectId blobId = builder.file("b", "b").getObjectId();
            root.addEntry("a", FileMode.REGULAR_FILE, blobId);
            root.addEntry("dir.txt", FileMode.REGULAR_FILE, blobId);
            assertTrue(root.isModified());

            // The written tree drops f.txt, keeps dir/a.txt and adds a and dir.txt, both pointing
            // at the same blob.
            ObjectId editedId = root.write(inserter);
            inserter.flush();
            // git tree order: "dir" sorts as "dir/", after "dir.txt"
            assertEquals(Arrays.asList("a", "dir.txt", "dir/a.txt"), paths(repository, editedId));
            try (TreeWalk walk = TreeWalk.forPath(repository, "dir.txt", editedId)) {
                assertEquals("b", GxUtil.loadBlob(walk.getObjectId(0), repository.newObjectReader()));
            }
        }
    }

    /**
     * Walks recursively from `treeId`, so only file entries appear, as full paths in git tree
     * order.
     */
    private static List<String> paths(Repository repository, ObjectId treeId) throws Exception {
        List<String> paths = new ArrayList<>();
        try (TreeWalk walk = new TreeWalk(repository)) {
            walk.addTree(treeId);
            walk.setRecursive(true);
            while (walk.next()) {
                paths.add(walk.getPathString());
            }
        }
        return paths;
    }
}

/*
 * Opens a bare test repository through GxRepositoryFactory by its key and drives the ref
 * operations of GxRepository. The first test creates, updates and deletes refs, and compares the
 * GxRefMap snapshots taken before and after. It also round-trips their differences through text
 * and checks when an update without force is refused. The second test checks that resolveRefs
 * leaves out names that do not resolve.
 */
package org.tmatesoft.gitx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.ref.GxRefDelta;
import org.tmatesoft.gitx.ref.GxRefMap;
import org.tmatesoft.gitx.ref.GxRefUpdate;

class GxRepositoryTest {
    @TempDir
    File dir;

    @Test
    void opensByKeyAndReadsAndUpdatesRefs() throws Exception {
        try (GxTestRepository test = new GxTestRepository(dir);
             GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
            ObjectId a = test.commit("A", 1);
            ObjectId b = test.commit("B", 2, a);

            // Both an old id of zeroId and an old id of null create the missing ref, with the
            // result NEW.
            assertEquals(RefUpdate.Result.NEW, repository.updateRef("refs/heads/master", a, ObjectId.zeroId()));
            assertEquals(RefUpdate.Result.NEW, repository.updateRef("refs/tags/v1", a, null));
            GxRefMap before = repository.readAllRefs();
            assertEquals(a, before.getObjectId("refs/heads/master"));
            assertEquals(a, repository.resolve("refs/tags/v1"));

            // a ref delta as a push would bring it: conditional on the old id
            GxRefDelta delta = new GxRefDelta("refs/heads/master", a, b);
            // The delta's old id a matches master, so the move to b goes ahead and is reported as
            // FORCED.
            assertEquals(RefUpdate.Result.FORCED, repository.newRefUpdate(delta).run(true));
            assertEquals(RefUpdate.Result.FORCED, repository.deleteRef("refs/tags/v1", a));
            // The tag is already gone, so deleting it again without an expected id is
            // NOT_ATTEMPTED.
            assertEquals(RefUpdate.Result.NOT_ATTEMPTED, repository.deleteRef("refs/tags/v1", null));

            GxRefMap after = repository.readAllRefs();
            List<GxRefDelta> deltas = before.diff(after);
            // The diff lists master a→b first, then the deleted tag as a→zeroId.
            assertEquals(Arrays.asList(delta, new GxRefDelta("refs/tags/v1", a, ObjectId.zeroId())), deltas);
            // The deltas survive a round trip through their raw text form.
            assertEquals(deltas, GxRefDelta.parseRefDeltas(new ByteArrayInputStream(
                    GxRefDelta.asRawString(deltas).getBytes(StandardCharsets.UTF_8))));
            // Applying the diff to the earlier snapshot reproduces the later one.
            assertEquals(after, before.applyRefDeltas(deltas));
            assertEquals(after, GxRefMap.readFrom(new ByteArrayInputStream(after.toString().getBytes(StandardCharsets.UTF_8))));
            // After the changes, only master points at b.
            assertEquals(1, after.getRefsOnCommit(b).getRefs().size());

            // without force, moving master back to its ancestor is refused and the ref stays
            GxRefUpdate back = repository.newRefUpdate("refs/heads/master").setNewObjectId(a).setForceUpdate(false);
            assertThrows(GxException.class, () -> back.run(true));
            assertEquals(b, repository.resolve("refs/heads/master"));
            assertEquals(RefUpdate.Result.FORCED, repository.newRefUpdate("refs/heads/master").setNewObjectId(a).run(true));
            assertEquals(RefUpdate.Result.FAST_FORWARD,
                    repository.newRefUpdate("refs/heads/master").setNewObjectId(b).setForceUpdate(false).run(true));
        }
    }

    @Test
    void resolveRefsLeavesOutNamesThatDoNotResolve() throws Exception {
        try (GxTestRepository test = new GxTestRepository(dir);
             GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
            ObjectId a = test.commit("A", 1);
            test.setRef("refs/heads/master", a);

            GxRefMap refs = repository.getGit().resolveRefs(
                    new LinkedHashSet<>(Arrays.asList("refs/heads/master", "refs/heads/missing")));

            assertEquals(a, refs.getObjectId("refs/heads/master"));
            assertNull(refs.getRef("refs/heads/missing"));
            // The missing name is left out entirely rather than kept with a null or zero id.
            assertEquals(1, refs.getRefs().size());
        }
    }
}

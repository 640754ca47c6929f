/*
 * Checks that repository options edited through a `GxRepositoryOptionsEditor` are written by
 * `applyOptions` and read back through `getOptions`. Each test makes commits in a temporary
 * `GxTestRepository`, opens a `GxRepository` from the default factory, edits options and asserts
 * on what is stored. The cases are: options survive reopening the repository; a second apply
 * chains onto the first metadata commit; `reverseObjectMapping` swaps both the object ids and the
 * ref mapping; and lookups on an editor store nothing.
 */
package org.tmatesoft.gitx.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.GxRepositoryFactory;
import org.tmatesoft.gitx.GxTestRepository;
import org.tmatesoft.gitx.options.GxMergeType;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxOptionsEditor;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.ref.GxRefMapping;

class GxMetadataTest {
    /**
     * Maps every branch ref to the same name under refs/modules/lib/. It serves as the module
     * mapping, and the third test reverses it.
     */
    private static final GxRefMapping LIB = GxRefMapping.create("refs/heads/*:refs/modules/lib/*");

    @TempDir
    File dir;

    @Test
    void appliedOptionsAreReadBackFromTheMetadataRef() throws Exception {
        try (GxTestRepository test = new GxTestRepository(dir)) {
            ObjectId a = test.commit("A", 1);
            ObjectId b = test.commit("B", 2, a);
            // The first repository and its editor are closed before the second block opens a new
            // one, so the asserts read what was stored, not state held in the editor.
            try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey());
                 GxRepositoryOptionsEditor editor = repository.editOptions()) {
                // Module additions are only on `GxMetadataEditor`, so the editor from
                // `editOptions` is cast to reach `addModule`.
                GxMetadataEditor metadataEditor = (GxMetadataEditor) editor;
                metadataEditor.addModule("lib").set(GxOption.REF_MAPPING, LIB);
                // The options are stored under b and point at a, so they are read back with
                // `getMappedObjects(b)`, whose `OBJECT_ID` is a.
                GxOptionsEditor mapped = editor.addMappedObject(b, a);
                mapped.set(GxOption.SQUASH, true);
                mapped.set(GxOption.MERGE_TYPE, GxMergeType.SUBTREE);
                // Module options attached to object a are read back through
                // `getModulesByObject(a)`.
                editor.addModuleToObject(a, "lib").set(GxOption.PATH, "lib");
                repository.applyOptions(editor);
            }

            try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
                GxRepositoryOptions options = repository.getOptions();
                List<? extends GxOptions> modules = options.getModulesByRefs(Collections.singleton("refs/heads/master"));
                assertEquals(1, modules.size());
                assertEquals("lib", modules.get(0).get(GxOption.NAME));
                assertEquals(LIB, modules.get(0).get(GxOption.REF_MAPPING));
                assertTrue(options.getModulesByRefs(Collections.singleton("refs/tags/v1")).isEmpty());

                List<? extends GxOptions> mappedObjects = options.getMappedObjects(b);
                assertEquals(1, mappedObjects.size());
                assertEquals(a, mappedObjects.get(0).get(GxOption.OBJECT_ID));
                assertEquals(true, mappedObjects.get(0).get(GxOption.SQUASH));
                assertEquals(GxMergeType.SUBTREE, mappedObjects.get(0).get(GxOption.MERGE_TYPE));
                assertEquals("lib", options.getModulesByObject(a).get(0).get(GxOption.PATH));
            }
        }
    }

    @Test
    void secondEditOnTheSameRepositoryBuildsOnTheFirst() throws Exception {
        try (GxTestRepository test = new GxTestRepository(dir);
             GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
            GxMetadata first;
            try (GxRepositoryOptionsEditor editor = repository.editOptions()) {
                ((GxMetadataEditor) editor).addModule("lib").set(GxOption.REF_MAPPING, LIB);
                // The result of `applyOptions` is kept so its commit id can later be compared with
                // the parent of the next metadata commit.
                first = (GxMetadata) repository.applyOptions(editor);
            }
            try (GxRepositoryOptionsEditor editor = repository.editOptions()) {
                ((GxMetadataEditor) editor).addModule("doc").set(GxOption.REF_MAPPING, GxRefMapping.create("refs/heads/doc:refs/doc"));
                repository.applyOptions(editor);
            }

            GxMetadata second = (GxMetadata) repository.getOptions();
            // The second apply records the first metadata commit as its parent, and the metadata
            // ref moves to the second commit.
            assertEquals(first.getCommitId(), second.getParentId());
            assertEquals(second.getCommitId(), repository.resolve(GxMetadataManager.REFS_GITX_METADATA));
            assertEquals(2, second.getModulesByRefs(Collections.singleton("refs/heads/doc")).size());
        }
    }

    @Test
    void reversedObjectMappingSwapsTheRefMapping() throws Exception {
        try (GxTestRepository test = new GxTestRepository(dir);
             GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey());
             GxRepositoryOptionsEditor editor = repository.editOptions()) {
            ObjectId a = test.commit("A", 1);
            ObjectId b = test.commit("B", 2, a);
            GxOptionsEditor mapped = editor.addMappedObject(b, a);
            mapped.set(GxOption.REF_MAPPING, LIB);
            mapped.set(GxOption.SQUASH, true);

            // After reversing, the mapping is keyed by a and points at b, `SQUASH` is kept, and
            // the two sides of the ref mapping are swapped.
            editor.reverseObjectMapping(b, a);

            GxOptions reversed = editor.getMappedObjects(a).get(0);
            assertEquals(b, reversed.get(GxOption.OBJECT_ID));
            assertEquals(true, reversed.get(GxOption.SQUASH));
            assertEquals(GxRefMapping.create("refs/modules/lib/*:refs/heads/*"), reversed.get(GxOption.REF_MAPPING));
            // The swapped mapping turns refs/modules/lib/master back into refs/heads/master.
            assertEquals("refs/heads/master", reversed.get(GxOption.REF_MAPPING).mapRepositoryRef("refs/modules/lib/master"));
        }
    }

    @Test
    void lookingObjectsUpWritesNoNotes() throws Exception {
        try (GxTestRepository test = new GxTestRepository(dir);
             GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
            ObjectId a = test.commit("A", 1);
            ObjectId b = test.commit("B", 2, a);
            try (GxRepositoryOptionsEditor editor = repository.editOptions()) {
                editor.addMappedObject(b, a).set(GxOption.SQUASH, true);
                // Lookups by a on the editor find nothing, because the mapping is keyed by b, and
                // they must not create entries for a.
                assertTrue(editor.getMappedObjects(a).isEmpty());
                assertTrue(editor.getModulesByObject(a).isEmpty());
                repository.applyOptions(editor);
            }

            GxMetadata metadata = (GxMetadata) repository.getOptions();
            // Only b's mapping is stored, so the object map has no note for a after the apply.
            assertNull(metadata.getObjectMap().getNote(a));
            assertEquals(a, metadata.getMappedObjects(b).get(0).get(GxOption.OBJECT_ID));
        }
    }
}

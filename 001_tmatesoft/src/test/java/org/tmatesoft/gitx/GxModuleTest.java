/*
 * Covers GxRefMapping, whose "source:target" specs map ref names between the repository side and
 * the module side in both directions. It also covers GxModule.collectRefs, which maps repository
 * refs through the module's REF_MAPPING option and keeps only the targets that resolve. Both tests
 * build their repository with GxTestRepository in a JUnit temporary directory.
 */
package org.tmatesoft.gitx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.config.GxConfigSection;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.ref.GxRefMap;
import org.tmatesoft.gitx.ref.GxRefMapping;

class GxModuleTest {
    @TempDir
    File dir;

    @Test
    void mapsRefsBothWaysThroughSpecs() {
        GxRefMapping mapping = GxRefMapping.create(Arrays.asList(
                "refs/heads/*:refs/modules/lib/*", "refs/tags/v1:refs/modules/lib-tags/v1", "refs/notes/*:refs/modules/notes"));

        // Both sides of the spec have a wildcard, so the matched tail is carried across:
        // "feature/x" under refs/heads/ becomes refs/modules/lib/feature/x.
        assertEquals("refs/modules/lib/feature/x", mapping.mapRepositoryRef("refs/heads/feature/x"));
        assertEquals("refs/heads/master", mapping.mapModuleRef("refs/modules/lib/master"));
        assertEquals("refs/modules/lib-tags/v1", mapping.mapRepositoryRef("refs/tags/v1"));
        // a wildcard on one side only: every matching ref maps to the one fixed name
        assertEquals("refs/modules/notes", mapping.mapRepositoryRef("refs/notes/commits"));
        // and back, or from the side without a wildcard: the other side stays as it is
        assertEquals("refs/notes/*", mapping.mapModuleRef("refs/modules/notes"));
        assertEquals("refs/modules/*", GxRefMapping.create("refs/heads/master:refs/modules/*").mapRepositoryRef("refs/heads/master"));
        // Only v1 is listed for tags, so v2 matches no spec and maps to null.
        assertNull(mapping.mapRepositoryRef("refs/tags/v2"));
        // refs/heads/master is not on the module side of any spec.
        assertFalse(mapping.matchesModuleRef("refs/heads/master"));
    }

    @Test
    void moduleCollectsTheModuleRefsThatResolve() throws Exception {
        try (GxTestRepository test = new GxTestRepository(dir);
             GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(test.getKey())) {
            ObjectId a = test.commit("A", 1);
            ObjectId b = test.commit("B", 2, a);
            test.setRef("refs/heads/master", a);
            test.setRef("refs/heads/dev", a);
            test.setRef("refs/modules/lib/master", b);

            GxConfigSection<String> moduleOptions = new GxConfigSection<>(GxConfig.newEmptyConfig(), "module", "lib",
                    GxOption.NAME, GxConfigSection.STRING);
            moduleOptions.set(GxOption.REF_MAPPING, GxRefMapping.create(Arrays.asList(
                    "refs/heads/dev:refs/modules/*", "refs/heads/*:refs/modules/lib/*")));
            GxModule module = new GxModuleFactory(repository.getGit()).createModule(GxRepositoryOptions.EMPTY, moduleOptions);

            // refs/heads/dev maps to refs/modules/*, which is no ref
            GxRefMap moduleRefs = module.collectRefs(repository.readRefs("refs/heads/"));

            assertEquals(Collections.singleton("refs/modules/lib/master"), moduleRefs.getRefs().keySet());
            // The collected id is b, the module ref's own commit, and not a, which master points
            // to.
            assertEquals(b, moduleRefs.getObjectId("refs/modules/lib/master"));
        }
    }
}

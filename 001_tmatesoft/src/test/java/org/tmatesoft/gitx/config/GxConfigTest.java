/*
 * Writes typed options into a module subsection and a path mask into a config, round-trips it
 * through its text form, and reads the values back with their types. It then checks how the path
 * mask matches and filters refs, what a missing mask falls back to, and that a bad pattern is
 * rejected.
 */
package org.tmatesoft.gitx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.jupiter.api.Test;
import org.tmatesoft.gitx.error.GxInvalidPatternException;
import org.tmatesoft.gitx.options.GxMergeType;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.ref.GxRefMap;
import org.tmatesoft.gitx.ref.GxRefMapping;

class GxConfigTest {
    private static final ObjectId ID = ObjectId.fromString("0123456789abcdef0123456789abcdef01234567");

    @Test
    void typedValuesAndPathMasksSurviveTheTextForm() {
        GxConfig config = GxConfig.newEmptyConfig();
        GxConfigSection<String> module = new GxConfigSection<>(config, "module", "old", GxOption.NAME, GxConfigSection.STRING);
        module.set(GxOption.PATH, "lib");
        module.set(GxOption.SQUASH, true);
        module.set(GxOption.OBJECT_ID, ID);
        module.set(GxOption.MERGE_TYPE, GxMergeType.SUBTREE);
        module.set(GxOption.REF_MAPPING, GxRefMapping.create(Arrays.asList("refs/heads/*:refs/m/*", "refs/tags/*:refs/t/*")));
        // NAME is set last, so the subsection is renamed from "old" to "lib"; after reading, only
        // "lib" exists.
        module.set(GxOption.NAME, "lib");
        config.setPathMask("filter", null, "paths", GxPathMask.parse("refs/heads/*", "/refs/tags/v*"));

        GxConfig read = GxConfig.readText(config.toText(), null);
        assertEquals(config, read);
        assertEquals(Collections.singleton("lib"), read.getSubsections("module"));
        GxConfigSection<String> lib = new GxConfigSection<>(read, "module", "lib", GxOption.NAME, GxConfigSection.STRING);
        assertEquals("lib", lib.get(GxOption.PATH));
        assertEquals(true, lib.get(GxOption.SQUASH));
        assertEquals(ID, lib.get(GxOption.OBJECT_ID));
        assertEquals(GxMergeType.SUBTREE, lib.get(GxOption.MERGE_TYPE));
        assertEquals("refs/t/v1", lib.get(GxOption.REF_MAPPING).mapRepositoryRef("refs/tags/v1"));
        // URL was never set, so it reads as null.
        assertNull(lib.get(GxOption.URL));

        GxPathMask mask = read.getPathMask("filter", null, "paths", GxPathMask.NONE);
        assertTrue(mask.matches("refs/heads/x/y"));
        assertTrue(mask.matches("refs/tags/v1"));
        assertFalse(mask.matches("refs/notes/refs/tags/v1"));
        GxRefMap refs = new GxRefMap.Builder().addRef("refs/heads/master", ID).addRef("refs/notes/commits", ID).build();
        // refs/notes/commits matches neither pattern and is filtered out.
        assertEquals(Collections.singleton("refs/heads/master"), mask.filter(refs).getRefs().keySet());
        // A mask that is not present returns the default passed in.
        assertEquals(GxPathMask.ALL, read.getPathMask("filter", null, "none", GxPathMask.ALL));
        // An unclosed bracket is rejected.
        assertThrows(GxInvalidPatternException.class, () -> GxPathMask.parse("a[b"));
    }
}

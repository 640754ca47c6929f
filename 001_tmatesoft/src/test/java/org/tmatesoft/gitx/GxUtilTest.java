/*
 * Checks small helpers of GxUtil, GxObjectType, GxVersion and GxException.
 */
package org.tmatesoft.gitx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.junit.jupiter.api.Test;
import org.tmatesoft.gitx.error.GxException;

class GxUtilTest {
    @Test
    void formatsEncodesAndNamesTypes() {
        assertEquals("x-1", GxUtil.format("%s-%d", "x", 1));
        // There is one argument for two placeholders, so the pattern is returned unformatted with
        // the argument "x" appended.
        assertEquals("%s-%dx", GxUtil.format("%s-%d", "x"));
        assertEquals("ünï", GxUtil.decode(GxUtil.encode("ünï")));
        // The pattern is built from the file's extension and not from its directories.
        assertEquals("*.txt", GxUtil.detectPathPattern("a/b/c.txt"));
        // Trailing slashes are skipped, so the last name is "b".
        assertEquals("b", GxUtil.extractFileName("a/b//"));
        // Gitlink entries count as commits.
        assertEquals(GxObjectType.COMMIT, GxObjectType.fromFileMode(FileMode.GITLINK));
        GxVersion version = GxVersion.getInstance();
        assertEquals(version.getProductName(), version.getDefaultCommitter().getName());
    }

    @Test
    void wrappedExceptionsKeepTheCauseMessage() {
        GxException wrapped = GxException.wrap(new IOException("disk full"));
        assertTrue(wrapped.getMessage().contains("disk full"), wrapped.getMessage());
        // Wrapping a GxException again returns that same instance, while wrapping it with a format
        // gives the formatted message alone.
        assertSame(wrapped, GxException.wrap(wrapped));
        assertEquals("bad 1", GxException.wrap(wrapped, "bad %d", 1).getMessage());
    }
}

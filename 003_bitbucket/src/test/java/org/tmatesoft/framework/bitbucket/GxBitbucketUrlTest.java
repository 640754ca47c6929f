/*
 * Checks both directions of GxBitbucketUrl: a repository id becomes a bitbucket URL and converts
 * back to the same id. URLs with another scheme, or with a negative id, fail isValidUrl, and toId
 * throws GxInvalidUrlException for them.
 */
package org.tmatesoft.framework.bitbucket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.tmatesoft.framework.bitbucket.util.GxBitbucketUrl;
import org.tmatesoft.git.util.GxInvalidUrlException;
import org.tmatesoft.git.util.GxUrl;

class GxBitbucketUrlTest {

    @Test
    void repositoryIdUrlsParse() {
        GxUrl url = GxUrl.fromId("Bitbucket", 42);
        assertTrue(GxBitbucketUrl.isValidUrl(url));
        assertEquals(42, GxBitbucketUrl.toId(url));
        assertEquals(GxBitbucketUrl.fromId(42), url);
        assertEquals("bitbucket://42", GxBitbucketUrl.fromId(42).toString());
    }

    @Test
    void otherUrlsAreRejected() {
        // The -1 case comes from GxBitbucketUrl.fromId itself, so fromId does not reject a
        // negative id, but isValidUrl and toId do.
        for (GxUrl url : new GxUrl[]{GxUrl.fromId("ssh", 42), GxBitbucketUrl.fromId(-1)}) {
            assertFalse(GxBitbucketUrl.isValidUrl(url), url.toString());
            assertThrows(GxInvalidUrlException.class, () -> GxBitbucketUrl.toId(url), url.toString());
        }
    }
}

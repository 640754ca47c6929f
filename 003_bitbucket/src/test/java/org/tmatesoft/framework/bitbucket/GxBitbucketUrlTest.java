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
        GxUrl url = GxUrl.parse("Bitbucket://42");
        assertTrue(GxBitbucketUrl.isValidUrl(url));
        assertEquals(42, GxBitbucketUrl.toId(url));
        assertEquals(GxBitbucketUrl.fromId(42), url);
        assertEquals("bitbucket://42", GxBitbucketUrl.fromId(42).toString());
        assertEquals(GxUrl.parse("ssh://host/repo.git"), GxUrl.parse(GxUrl.parse("ssh://host/repo.git").toString()));
    }

    @Test
    void otherUrlsAreRejected() {
        assertThrows(GxInvalidUrlException.class, () -> GxUrl.parse("/srv/git/repo.git"));
        for (String text : new String[]{"ssh://42", "bitbucket://repo", "bitbucket://-1", "bitbucket://2147483648", "bitbucket://"}) {
            GxUrl url = GxUrl.parse(text);
            assertFalse(GxBitbucketUrl.isValidUrl(url), text);
            assertThrows(GxInvalidUrlException.class, () -> GxBitbucketUrl.toId(url), text);
        }
    }
}

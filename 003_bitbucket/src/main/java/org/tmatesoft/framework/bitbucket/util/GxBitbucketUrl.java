/*
 * Converts between Bitbucket repository ids and GxUrl values under the "bitbucket" protocol:
 * fromId builds such a URL, isValidUrl checks both protocol and id form, and toId asserts the
 * protocol before extracting the id.
 */
package org.tmatesoft.framework.bitbucket.util;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxUrl;

public class GxBitbucketUrl {

    public static String BITBUCKET_PROTOCOL = "bitbucket";

    public static boolean isValidUrl(@NotNull GxUrl url) {
        return url.matchesProtocol(BITBUCKET_PROTOCOL) && url.isId();
    }

    @NotNull
    public static GxUrl fromId(int repositoryId) {
        return GxUrl.fromId(BITBUCKET_PROTOCOL, repositoryId);
    }

    public static int toId(@NotNull GxUrl url) {
        return url.assertProtocol(BITBUCKET_PROTOCOL).getValidId();
    }

}

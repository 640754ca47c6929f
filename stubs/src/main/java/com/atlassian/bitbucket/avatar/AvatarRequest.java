// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.avatar.AvatarRequest.
package com.atlassian.bitbucket.avatar;

/**
 * Asks for an avatar URL of a given size.
 */
public class AvatarRequest {

    private final boolean secure;
    private final int size;
    private final boolean useConfigured;

    public AvatarRequest(boolean secure, int size, boolean useConfigured) {
        this.secure = secure;
        this.size = size;
        this.useConfigured = useConfigured;
    }

    public boolean isSecure() {
        return secure;
    }

    public int getSize() {
        return size;
    }

    public boolean isUseConfigured() {
        return useConfigured;
    }
}

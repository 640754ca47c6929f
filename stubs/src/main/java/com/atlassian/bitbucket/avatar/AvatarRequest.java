// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.avatar.AvatarRequest.
package com.atlassian.bitbucket.avatar;

/**
 * Asks for an avatar URL of a given size.
 */
public class AvatarRequest {

    private final int size;

    public AvatarRequest(boolean secure, int size, boolean useConfigured) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}

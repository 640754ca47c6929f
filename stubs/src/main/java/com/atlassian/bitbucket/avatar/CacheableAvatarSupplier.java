// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.avatar.CacheableAvatarSupplier.
package com.atlassian.bitbucket.avatar;

/**
 * An avatar with the time it was last changed.
 */
public interface CacheableAvatarSupplier {

    long getTimestamp();
}

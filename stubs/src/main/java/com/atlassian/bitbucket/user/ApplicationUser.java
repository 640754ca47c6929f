// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.user.ApplicationUser.
package com.atlassian.bitbucket.user;

/**
 * A user of the host.
 */
public interface ApplicationUser {

    int getId();

    String getSlug();
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.auth.AuthenticationContext.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;
import org.jetbrains.annotations.Nullable;

/**
 * The user of the current request.
 */
public interface AuthenticationContext {

    @Nullable
    ApplicationUser getCurrentUser();

    boolean isAuthenticated();
}

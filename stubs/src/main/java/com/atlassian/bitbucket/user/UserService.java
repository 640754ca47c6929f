// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.user.UserService.
package com.atlassian.bitbucket.user;

import org.jetbrains.annotations.Nullable;

/**
 * Looks users up.
 */
public interface UserService {

    @Nullable
    ApplicationUser getUserById(int id);
}

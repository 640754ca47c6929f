// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.project.ProjectService.
package com.atlassian.bitbucket.project;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.avatar.CacheableAvatarSupplier;
import org.jetbrains.annotations.Nullable;

/**
 * Looks projects up.
 */
public interface ProjectService {

    @Nullable
    Project getById(int id);

    @Nullable
    Project getByKey(String key);

    /**
     * @throws AuthorisationException when the current user may not see the project
     */
    CacheableAvatarSupplier getAvatar(int projectId, int size);
}

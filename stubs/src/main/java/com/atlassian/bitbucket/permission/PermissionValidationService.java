// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.permission.PermissionValidationService.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

/**
 * Checks the current user's permissions; each method throws {@link AuthorisationException} when
 * the user lacks the permission.
 */
public interface PermissionValidationService {

    void validateForGlobal(Permission permission);

    void validateForProject(Project project, Permission permission);

    void validateForRepository(Repository repository, Permission permission);
}

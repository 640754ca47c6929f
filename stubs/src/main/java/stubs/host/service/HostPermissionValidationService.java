// Stands in for the Bitbucket host's PermissionValidationService: the permissions the seed file grants its users.
package stubs.host.service;

import java.util.List;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

import org.jetbrains.annotations.Nullable;
import stubs.host.Seed;

/**
 * Checks the current user's permissions against the grants of the seed file: {@code ADMIN} (or a
 * weaker permission) for everything, {@code PERMISSION:KEY} for a project and its repositories,
 * {@code PERMISSION:KEY/slug} for one repository. A grant covers its permission and the weaker ones
 * ({@link Permission} lists them weakest first). An anonymous user has none.
 */
public class HostPermissionValidationService implements PermissionValidationService {

    private final Seed seed;
    private final AuthenticationContext authenticationContext;

    public HostPermissionValidationService(Seed seed, AuthenticationContext authenticationContext) {
        this.seed = seed;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void validateForGlobal(Permission permission) {
        validate(permission, null, null);
    }

    @Override
    public void validateForProject(Project project, Permission permission) {
        validate(permission, project.getKey(), null);
    }

    @Override
    public void validateForRepository(Repository repository, Permission permission) {
        validate(permission, repository.getProject().getKey(), repository.getSlug());
    }

    private void validate(Permission permission, @Nullable String projectKey, @Nullable String slug) {
        ApplicationUser current = authenticationContext.getCurrentUser();
        Seed.User user = current == null ? null : seed.getUser(current.getId());
        for (String grant : user == null ? List.<String>of() : user.getPermissions()) {
            String[] parts = grant.split(":", 2);
            String target = parts.length > 1 ? parts[1] : null;
            boolean covers = target == null
                    || projectKey != null && (target.equalsIgnoreCase(projectKey)
                    || slug != null && target.equalsIgnoreCase(projectKey + "/" + slug));
            if (covers && Permission.valueOf(parts[0]).compareTo(permission) >= 0) {
                return;
            }
        }
        throw new AuthorisationException("no " + permission + " permission"
                + (projectKey == null ? "" : " on " + projectKey + (slug == null ? "" : "/" + slug)));
    }
}

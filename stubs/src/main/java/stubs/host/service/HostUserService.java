// Stands in for the Bitbucket host's UserService: the users of the seed file.
package stubs.host.service;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;

import org.jetbrains.annotations.Nullable;
import stubs.host.Seed;

/**
 * Finds the seed file's users by id.
 */
public class HostUserService implements UserService {

    private final Seed seed;

    public HostUserService(Seed seed) {
        this.seed = seed;
    }

    @Nullable
    @Override
    public ApplicationUser getUserById(int id) {
        return seed.getUser(id);
    }
}

// Stands in for the Bitbucket host's AuthenticationContext: the signed-in user of the request, or the user a task runs as.
package stubs.host.service;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.Operation;

import org.jetbrains.annotations.Nullable;
import stubs.host.SignIn;

/**
 * The current user is the one an operation runs as ({@link #runAs}, the host's impersonation), else
 * the one signed in to the request this thread serves; none on other threads.
 */
public class HostAuthenticationContext implements AuthenticationContext {

    private static final ThreadLocal<ApplicationUser> RUN_AS = new ThreadLocal<>();

    @Nullable
    @Override
    public ApplicationUser getCurrentUser() {
        ApplicationUser user = RUN_AS.get();
        return user != null ? user : SignIn.getCurrentUser();
    }

    @Override
    public boolean isAuthenticated() {
        return getCurrentUser() != null;
    }

    /** Runs the operation as the user, on this thread. */
    public static <T, E extends Throwable> T runAs(ApplicationUser user, Operation<T, E> operation) throws E {
        ApplicationUser previous = RUN_AS.get();
        RUN_AS.set(user);
        try {
            return operation.perform();
        } finally {
            RUN_AS.set(previous);
        }
    }
}

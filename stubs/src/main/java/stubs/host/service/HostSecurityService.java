// Stands in for the Bitbucket host's SecurityService: runs the operation.
package stubs.host.service;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.Operation;

/**
 * Runs each operation in the calling thread; the stand-in host checks no permission inside the
 * plug-in's own work, so an escalated context only runs it, and an impersonating one runs it as
 * the user ({@link HostAuthenticationContext#runAs}).
 */
public class HostSecurityService implements SecurityService {

    private static final EscalatedSecurityContext RUN = new EscalatedSecurityContext() {
        @Override
        public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
            return operation.perform();
        }
    };

    @Override
    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return RUN;
    }

    @Override
    public EscalatedSecurityContext impersonating(ApplicationUser user, String reason) {
        return new EscalatedSecurityContext() {
            @Override
            public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
                return HostAuthenticationContext.runAs(user, operation);
            }
        };
    }
}

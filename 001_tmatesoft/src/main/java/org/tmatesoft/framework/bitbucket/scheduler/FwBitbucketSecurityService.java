/*
 * Opens an escalated security context for work on a scope, choosing the permission from the scope
 * type and using the app's qualified name as the reason.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;
import org.tmatesoft.framework.scheduler.FwScope;

@Component
public class FwBitbucketSecurityService {

    private final SecurityService securityService;
    private final FwBitbucketAppInfo appInfo;

    public FwBitbucketSecurityService(@ComponentImport SecurityService securityService, FwBitbucketAppInfo appInfo) {
        this.securityService = securityService;
        this.appInfo = appInfo;
    }

    public EscalatedSecurityContext createSecurityContext(FwScope scope) {
        // Repository scopes get REPO_ADMIN and project scopes get PROJECT_ADMIN; any other type,
        // including ROOT, gets global ADMIN.
        if (scope.getType() == FwBitbucketScope.Type.REPOSITORY) {
            return securityService.withPermission(Permission.REPO_ADMIN, appInfo.getQualifiedName());
        } else if (scope.getType() == FwBitbucketScope.Type.PROJECT) {
            return securityService.withPermission(Permission.PROJECT_ADMIN, appInfo.getQualifiedName());
        } else {
            return securityService.withPermission(Permission.ADMIN, appInfo.getQualifiedName());
        }
    }
}

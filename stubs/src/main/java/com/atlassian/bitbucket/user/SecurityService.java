// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.user.SecurityService.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

/**
 * Makes security contexts.
 */
public interface SecurityService {

    EscalatedSecurityContext withPermission(Permission permission, String reason);

    EscalatedSecurityContext impersonating(ApplicationUser user, String reason);
}

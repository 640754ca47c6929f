// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.permission.Permission.
package com.atlassian.bitbucket.permission;

/**
 * Permissions, weakest first.
 */
public enum Permission {
    REPO_ADMIN,
    PROJECT_ADMIN,
    ADMIN
}

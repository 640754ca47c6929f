// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.validation.groups.TrustedUpdate.
package com.atlassian.bitbucket.validation.groups;

/**
 * Validation group: updating an object on the system's behalf.
 */
public interface TrustedUpdate {
}

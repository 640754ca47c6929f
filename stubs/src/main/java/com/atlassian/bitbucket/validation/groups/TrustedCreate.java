// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.validation.groups.TrustedCreate.
package com.atlassian.bitbucket.validation.groups;

/**
 * Validation group: creating an object on the system's behalf.
 */
public interface TrustedCreate {
}

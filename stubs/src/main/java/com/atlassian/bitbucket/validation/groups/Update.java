// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.validation.groups.Update.
package com.atlassian.bitbucket.validation.groups;

/**
 * Validation group: updating an object.
 */
public interface Update {
}

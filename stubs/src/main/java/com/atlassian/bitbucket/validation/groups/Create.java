// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.validation.groups.Create.
package com.atlassian.bitbucket.validation.groups;

/**
 * Validation group: creating an object.
 */
public interface Create {
}

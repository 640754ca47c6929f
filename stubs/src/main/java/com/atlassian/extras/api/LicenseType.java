// Stands in for the Bitbucket host's API type com.atlassian.extras.api.LicenseType.
package com.atlassian.extras.api;

/**
 * The kind of a product licence.
 */
public enum LicenseType {
    TESTING
}

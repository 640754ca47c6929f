// Stands in for the Bitbucket host's API type com.atlassian.extras.api.ProductLicense.
package com.atlassian.extras.api;

/**
 * A product licence.
 */
public interface ProductLicense {

    LicenseType getLicenseType();
}

// Stands in for the Bitbucket host's API type com.atlassian.extras.api.bitbucket.BitbucketServerLicense.
package com.atlassian.extras.api.bitbucket;

import com.atlassian.extras.api.ProductLicense;

/**
 * The host's licence.
 */
public interface BitbucketServerLicense extends ProductLicense {
}

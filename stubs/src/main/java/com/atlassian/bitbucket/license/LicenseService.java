// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.license.LicenseService.
package com.atlassian.bitbucket.license;

import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;
import org.jetbrains.annotations.Nullable;

/**
 * The host's own licence.
 */
public interface LicenseService {

    @Nullable
    BitbucketServerLicense get();
}

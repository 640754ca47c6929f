// Stands in for the Bitbucket host's LicenseService: the stand-in host has no licence.
package stubs.host.service;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;

/**
 * The stand-in host runs without a product licence.
 */
public class HostLicenseService implements LicenseService {

    @Override
    public BitbucketServerLicense get() {
        return null;
    }
}

/*
 * Supplies a Spring component whose license check unconditionally reports that a license is
 * present.
 */
package org.tmatesoft.framework.bitbucket.app;

import org.springframework.stereotype.Component;
import org.tmatesoft.framework.license.GxLicenseService;

@Component
public class GxBitbucketDevLicenseService implements GxLicenseService {

    public boolean hasLicense() {
        return true;
    }
}

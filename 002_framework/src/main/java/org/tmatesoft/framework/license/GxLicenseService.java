package org.tmatesoft.framework.license;

/**
 * Tells whether the app is licensed. Without a licence the REST and query services answer only
 * "no license".
 */
public interface GxLicenseService {

    boolean hasLicense();
}

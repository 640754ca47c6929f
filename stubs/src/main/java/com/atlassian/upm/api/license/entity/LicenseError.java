// Stands in for the Bitbucket host's API type com.atlassian.upm.api.license.entity.LicenseError.
package com.atlassian.upm.api.license.entity;

/**
 * Why a licence does not hold.
 */
public enum LicenseError {
}

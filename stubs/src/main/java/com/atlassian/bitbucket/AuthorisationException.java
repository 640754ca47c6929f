// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.AuthorisationException.
package com.atlassian.bitbucket;

/**
 * The current user lacks a permission.
 */
public class AuthorisationException extends RuntimeException {

    public AuthorisationException(String message) {
        super(message);
    }
}

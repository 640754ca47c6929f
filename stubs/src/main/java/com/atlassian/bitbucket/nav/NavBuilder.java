// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.nav.NavBuilder.
package com.atlassian.bitbucket.nav;

/**
 * Builds the host's URLs.
 */
public interface NavBuilder {

    /**
     * The context path of the host.
     */
    String buildRelative();

    Login login();

    interface Builder<B extends Builder<B>> {

        B withParam(String name, String value);

        String buildRelative();
    }

    /**
     * The sign-in page.
     */
    interface Login extends Builder<Login> {
    }
}

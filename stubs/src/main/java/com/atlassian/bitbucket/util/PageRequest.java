// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.util.PageRequest.
package com.atlassian.bitbucket.util;

/**
 * Which page of results to fetch.
 */
public interface PageRequest {

    int getStart();

    int getLimit();
}

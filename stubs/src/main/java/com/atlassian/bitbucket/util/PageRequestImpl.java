// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.util.PageRequestImpl.
package com.atlassian.bitbucket.util;

/**
 * A page starting at a given index with at most a given number of results.
 */
public class PageRequestImpl implements PageRequest {

    private final int start;
    private final int limit;

    public PageRequestImpl(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getLimit() {
        return limit;
    }
}

/*
 * Holds one immutable long time value for a query update interval.
 */
package org.tmatesoft.framework.query;

public class GxQueryUpdateInterval {
    private final long time;

    public GxQueryUpdateInterval(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}

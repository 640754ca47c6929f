// Stands in for the Bitbucket host's API type com.atlassian.scheduler.config.Schedule.
package com.atlassian.scheduler.config;

import org.jetbrains.annotations.Nullable;

import java.util.Date;

/**
 * When a job runs: once, or repeatedly at an interval; a null first run time means now.
 */
public final class Schedule {

    private final Date firstRunTime;
    private final long intervalInMillis;

    private Schedule(@Nullable Date firstRunTime, long intervalInMillis) {
        this.firstRunTime = firstRunTime == null ? null : new Date(firstRunTime.getTime());
        this.intervalInMillis = intervalInMillis;
    }

    public static Schedule runOnce(@Nullable Date runTime) {
        return new Schedule(runTime, 0L);
    }

    public static Schedule forInterval(long intervalInMillis, @Nullable Date firstRunTime) {
        if (intervalInMillis <= 0) {
            throw new IllegalArgumentException("interval must be positive: " + intervalInMillis);
        }
        return new Schedule(firstRunTime, intervalInMillis);
    }

    @Nullable
    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }

    /**
     * 0 for a schedule that runs once.
     */
    public long getIntervalInMillis() {
        return intervalInMillis;
    }
}

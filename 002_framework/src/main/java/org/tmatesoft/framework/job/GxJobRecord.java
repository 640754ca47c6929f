package org.tmatesoft.framework.job;

/**
 * The stored state of a scheduled job.
 */
public interface GxJobRecord {

    GxJobId getId();

    String getName();

    String getNodeId();

    int getUserId();

    int getProgress();

    GxJobStatus getStatus();

    boolean isCancelling();

    long getScheduleTime();

    long getStartTime();

    long getCompletionTime();
}

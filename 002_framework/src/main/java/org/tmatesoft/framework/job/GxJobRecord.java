/*
 * Read-only view of a job's stored state, as returned by `GxJobService.getJobRecord` and answered
 * by `GxJobQueryExecutor`.
 */
package org.tmatesoft.framework.job;

import org.tmatesoft.framework.scope.GxScopeId;

/**
 * The stored state of a scheduled job.
 */
public interface GxJobRecord {

    GxJobId getId();

    String getName();

    GxScopeId getScope();

    String getNodeId();

    int getUserId();

    int getProgress();

    GxJobStatus getStatus();

    boolean isCancelling();

    long getScheduleTime();

    long getStartTime();

    long getCompletionTime();
}

/*
 * Looks up the job record for a query's id through the `GxJobService`, and fails with
 * `GxException` when there is no record. It also decides which incoming job records make a query's
 * result stale.
 */
package org.tmatesoft.framework.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.framework.query.GxQueryExecutor;
import org.tmatesoft.gitx.error.GxException;

/**
 * Answers "job" queries with the job's record, and computes it again when a record of that job
 * arrives.
 */
public class GxJobQueryExecutor extends GxQueryExecutor<GxJobQuery, GxJobRecord> {

    private final GxJobService jobService;

    public GxJobQueryExecutor(GxJobService jobService) {
        super(GxJobQuery.class);
        this.jobService = jobService;
    }

    @NotNull
    @Override
    protected GxJobRecord executeQuery(@NotNull GxJobQuery query) {
        // A query without an id skips the lookup and ends in the not-found error, whose message
        // then shows null.
        GxJobRecord record = query.getJobId() != null ? jobService.getJobRecord(query.getJobId()) : null;
        if (record == null) {
            throw new GxException("job '%s' not found", query.getJobId());
        }
        return record;
    }

    @Override
    protected boolean isInvalidatingEvent(@NotNull GxJobQuery query, @NotNull GxJobRecord jobRecord) {
        // Only a record with the same id as the query counts; records with a null id never do.
        return jobRecord.getId() != null && jobRecord.getId().equals(query.getJobId());
    }
}

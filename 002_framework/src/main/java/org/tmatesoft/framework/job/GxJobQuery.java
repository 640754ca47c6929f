/*
 * Gson-read query for one job record by id. Equality and hash extend `GxQuery`'s with the job id,
 * so queries for different jobs are distinct.
 */
package org.tmatesoft.framework.job;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.tmatesoft.framework.query.GxQuery;

/**
 * The "job" query: the record of one job, e.g. {"type":"job","id":"<job id>"}.
 */
public class GxJobQuery extends GxQuery {

    /**
     * Gson also accepts the member name uuid for this field.
     */
    @SerializedName(value = "id", alternate = {"uuid"})
    private GxJobId jobId;

    public GxJobQuery() {
    }

    public GxJobId getJobId() {
        return jobId;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(jobId, ((GxJobQuery) o).jobId);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(jobId);
    }

    @Override
    public String toString() {
        // Appends the short id, or the word null when no id was given.
        return super.toString() + ":" + (jobId != null ? jobId.toShortString() : null);
    }
}

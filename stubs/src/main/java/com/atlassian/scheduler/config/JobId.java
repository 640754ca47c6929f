// Stands in for the Bitbucket host's API type com.atlassian.scheduler.config.JobId.
package com.atlassian.scheduler.config;

import java.io.Serializable;

/**
 * The id of a scheduled job.
 */
public final class JobId implements Serializable {

    private final String id;

    private JobId(String id) {
        this.id = id;
    }

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && ((JobId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}

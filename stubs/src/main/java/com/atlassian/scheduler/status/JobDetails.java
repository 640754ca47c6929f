// Stands in for the Bitbucket host's API type com.atlassian.scheduler.status.JobDetails.
package com.atlassian.scheduler.status;

import org.jetbrains.annotations.Nullable;

import java.util.Date;

/**
 * A scheduled job as the scheduler sees it.
 */
public interface JobDetails {

    /**
     * Null when the job will not run again.
     */
    @Nullable
    Date getNextRunTime();
}

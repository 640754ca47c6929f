// Stands in for the Bitbucket host's API type com.atlassian.scheduler.JobRunnerRequest.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

/**
 * One run of a job.
 */
public interface JobRunnerRequest {

    JobConfig getJobConfig();

    boolean isCancellationRequested();
}

// Stands in for the Bitbucket host's API type com.atlassian.scheduler.SchedulerService.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.List;

/**
 * Runs jobs by schedule; a job names the runner that does its work.
 */
public interface SchedulerService {

    void registerJobRunner(JobRunnerKey key, JobRunner runner);

    void unregisterJobRunner(JobRunnerKey key);

    /**
     * Schedules the job, replacing one of the same id.
     */
    void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException;

    void unscheduleJob(JobId jobId);

    List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key);
}

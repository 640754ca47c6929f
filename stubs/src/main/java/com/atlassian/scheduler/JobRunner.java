// Stands in for the Bitbucket host's API type com.atlassian.scheduler.JobRunner.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobRunnerKey;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the jobs of one {@link JobRunnerKey}.
 */
public interface JobRunner {

    @Nullable
    JobRunnerResponse runJob(JobRunnerRequest request);
}

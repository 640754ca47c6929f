// Stands in for the Bitbucket host's API type com.atlassian.scheduler.JobRunnerResponse.
package com.atlassian.scheduler;

import org.jetbrains.annotations.Nullable;

/**
 * How a run of a job ended.
 */
public final class JobRunnerResponse {

    private final boolean success;
    private final Throwable cause;

    private JobRunnerResponse(boolean success, @Nullable Throwable cause) {
        this.success = success;
        this.cause = cause;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false, cause);
    }

    public boolean isSuccess() {
        return success;
    }

    @Nullable
    public Throwable getCause() {
        return cause;
    }
}

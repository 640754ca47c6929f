// Stands in for the Bitbucket host's API type com.atlassian.scheduler.config.JobRunnerKey.
package com.atlassian.scheduler.config;

import java.io.Serializable;

/**
 * The key a job runner is registered under.
 */
public final class JobRunnerKey implements Serializable {

    private final String key;

    private JobRunnerKey(String key) {
        this.key = key;
    }

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey && ((JobRunnerKey) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}

// Stands in for the Bitbucket host's API type com.atlassian.scheduler.config.RunMode.
package com.atlassian.scheduler.config;

/**
 * Where a job runs: on one node of the cluster, or on each node that schedules it.
 */
public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}

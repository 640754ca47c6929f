package org.tmatesoft.framework.job;

/**
 * CLUSTER locks are held across all nodes; LOCAL ones only within the job.
 */
public enum GxJobLockType {
    LOCAL,
    CLUSTER
}

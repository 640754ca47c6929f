package org.tmatesoft.framework.job;

/**
 * Stored by name, so the names must not change.
 */
public enum GxJobStatus {
    SCHEDULED,
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELLED
}

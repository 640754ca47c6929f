/*
 * Immutable holder of three values set once in the constructor: a session duration, a heartbeat
 * interval and a separator string. Each getter returns its value unchanged.
 */
package org.tmatesoft.framework.scheduler.util;

public class FwQueueFeederSettings {
    private final long sessionDuration;
    private final long heartbeatInterval;
    private final String separator;

    public FwQueueFeederSettings(long sessionDuration, long heartbeatInterval, String separator) {
        this.sessionDuration = sessionDuration;
        this.heartbeatInterval = heartbeatInterval;
        this.separator = separator;
    }

    public long getSessionDuration() {
        return sessionDuration;
    }

    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public String getSeparator() {
        return separator;
    }
}

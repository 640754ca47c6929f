/*
 * Immutable pairing of a job's descriptor with a message text; no check is made on either value.
 */
package org.tmatesoft.framework.job.event;

import org.tmatesoft.framework.job.GxJobDescriptor;

/**
 * A running job reports a message.
 */
public class GxJobMessageEvent {

    private final GxJobDescriptor descriptor;
    private final String message;

    public GxJobMessageEvent(GxJobDescriptor descriptor, String message) {
        this.descriptor = descriptor;
        this.message = message;
    }

    public GxJobDescriptor getDescriptor() {
        return descriptor;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Immutable pairing of a job's descriptor with an int progress value; the value is not
 * range-checked.
 */
package org.tmatesoft.framework.job.event;

import org.tmatesoft.framework.job.GxJobDescriptor;

/**
 * A running job reports its progress.
 */
public class GxJobProgressEvent {

    private final GxJobDescriptor descriptor;
    private final int progress;

    public GxJobProgressEvent(GxJobDescriptor descriptor, int progress) {
        this.descriptor = descriptor;
        this.progress = progress;
    }

    public GxJobDescriptor getDescriptor() {
        return descriptor;
    }

    public int getProgress() {
        return progress;
    }
}

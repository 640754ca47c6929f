package org.tmatesoft.framework.scheduler.message;

import java.util.Objects;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;

/**
 * Message about one job; the descriptor is part of equality, so messages about different jobs are
 * never merged.
 */
public abstract class FwScheduleJobMessage extends FwScheduleMessage {

    private final FwJobDescriptor descriptor;

    protected FwScheduleJobMessage(Type type, FwJobDescriptor descriptor) {
        super(type);
        this.descriptor = descriptor;
    }

    public FwJobDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        return Objects.equals(descriptor, ((FwScheduleJobMessage) o).descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), descriptor);
    }
}

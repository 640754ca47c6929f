package org.tmatesoft.framework.scheduler.message;

import java.io.Serializable;
import java.util.Objects;

/**
 * Base of the messages sent through the dispatcher's topic. Equal messages may be merged while
 * pending, so subclasses with content include it in equals and hashCode.
 */
public abstract class FwScheduleMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        SETTINGS_CHANGED,
        SCOPE_CHANGED,
        JOB_CHANGED,
        FETCH_AND_RUN_REQUEST,
        SCHEDULE_REQUEST,
        CANCEL_REQUEST
    }

    private final Type type;

    protected FwScheduleMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return type == ((FwScheduleMessage) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }
}

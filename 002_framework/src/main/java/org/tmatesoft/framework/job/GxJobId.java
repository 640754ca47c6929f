package org.tmatesoft.framework.job;

import java.io.Serializable;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Id of a scheduled job. Its string form is the job's storage key and scheduler id.
 */
public final class GxJobId implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final String id;

    @NotNull
    public static GxJobId of(@NotNull String id) {
        return new GxJobId(id);
    }

    @NotNull
    public static GxJobId random() {
        return new GxJobId(UUID.randomUUID().toString());
    }

    private GxJobId(@NotNull String id) {
        this.id = id;
    }

    /**
     * The first 8 characters, for log lines.
     */
    @NotNull
    public String toShortString() {
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GxJobId && id.equals(((GxJobId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}

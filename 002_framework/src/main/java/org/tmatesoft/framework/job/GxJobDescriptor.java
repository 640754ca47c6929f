package org.tmatesoft.framework.job;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.framework.scope.GxScopeId;

/**
 * What to run: the job (runner) name, its scope and arguments, the user who asked for it and
 * whether its progress is published. The id is set when the job is scheduled. Immutable; the
 * scheduler keeps it Java-serialized, and JSON uses the field names as member names.
 */
public final class GxJobDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final GxJobId id;
    private final String name;
    private final GxScopeId scope;
    private final int user;
    private final boolean track;
    @Nullable
    private final Serializable arguments;

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder holding every value of the source.
     */
    @NotNull
    public static Builder builder(@NotNull GxJobDescriptor source) {
        return new Builder()
                .setId(source.id)
                .setName(source.name)
                .setScope(source.scope)
                .setUserId(source.user)
                .setTrack(source.track)
                .setArguments(source.arguments);
    }

    private GxJobDescriptor(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.scope = builder.scope;
        this.user = builder.user;
        this.track = builder.track;
        this.arguments = builder.arguments;
    }

    @Nullable
    public GxJobId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public GxScopeId getScope() {
        return scope;
    }

    public int getUserId() {
        return user;
    }

    public boolean isTracked() {
        return track;
    }

    @Nullable
    public Serializable getArguments() {
        return arguments;
    }

    /**
     * The log qualifier: "name-<short id>", or just the name before the job has an id.
     */
    @Override
    public String toString() {
        return id == null ? String.valueOf(name) : name + "-" + id.toShortString();
    }

    public static final class Builder {

        private GxJobId id;
        private String name;
        private GxScopeId scope;
        private int user;
        private boolean track;
        private Serializable arguments;

        private Builder() {
        }

        public Builder setId(GxJobId id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setScope(GxScopeId scope) {
            this.scope = scope;
            return this;
        }

        public Builder setUserId(int user) {
            this.user = user;
            return this;
        }

        public Builder setTrack(boolean track) {
            this.track = track;
            return this;
        }

        public Builder setArguments(Serializable arguments) {
            this.arguments = arguments;
            return this;
        }

        @NotNull
        public GxJobDescriptor build() {
            return new GxJobDescriptor(this);
        }
    }
}

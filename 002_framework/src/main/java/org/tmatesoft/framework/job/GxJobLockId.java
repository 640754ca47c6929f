/*
 * Value key for a lock, so `GxJobActivity` holds at most one lock per distinct scope, name and
 * type.
 */
package org.tmatesoft.framework.job;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.framework.scope.GxScopeId;

/**
 * A named lock within a scope, compared by value.
 */
public final class GxJobLockId {

    @NotNull
    private final GxScopeId scope;
    @NotNull
    private final String name;
    @NotNull
    private final GxJobLockType type;

    public GxJobLockId(@NotNull GxScopeId scope, @NotNull String name, @NotNull GxJobLockType type) {
        this.scope = scope;
        this.name = name;
        this.type = type;
    }

    @NotNull
    public GxScopeId getScope() {
        return scope;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public GxJobLockType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Checking `getClass` gives the same result as `instanceof` here, because the class is
        // final.
        if (o == null || getClass() != o.getClass()) return false;
        GxJobLockId lockId = (GxJobLockId) o;
        // `type` is an enum, so `==` is enough.
        return scope.equals(lockId.scope) && name.equals(lockId.name) && type == lockId.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(scope, name, type);
    }

    @Override
    public String toString() {
        // Reads as "<scope>:<name> (CLUSTER)" or "(LOCAL)".
        return scope + ":" + name + " (" + type + ")";
    }
}

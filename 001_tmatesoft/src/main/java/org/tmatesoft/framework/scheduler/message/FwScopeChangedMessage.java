/*
 * Carries one scope and the set of ways it changed, under the SCOPE_CHANGED type. Equality adds
 * scope and change set to the type, so two pending reports merge only when both match.
 */
package org.tmatesoft.framework.scheduler.message;

import java.util.EnumSet;
import java.util.Objects;

import org.tmatesoft.framework.scheduler.FwScope;

/**
 * Reports what changed in a scope; scope trackers update their trees from it.
 */
public class FwScopeChangedMessage extends FwScheduleMessage {

    public enum ChangeType {
        SCHEDULED,
        CANCELLED,
        COMPLETED,
        CHANGED,
        META_DATA
    }

    private final FwScope scope;
    /**
     * EnumSet equality goes by members, so two sets each holding CHANGED and META_DATA are equal
     * however they were built, and their messages can merge.
     */
    private final EnumSet<ChangeType> changeType;

    public FwScopeChangedMessage(FwScope scope, EnumSet<ChangeType> changeType) {
        super(Type.SCOPE_CHANGED);
        this.scope = scope;
        this.changeType = changeType;
    }

    public FwScope getScope() {
        return scope;
    }

    public EnumSet<ChangeType> getChangeType() {
        return changeType;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        FwScopeChangedMessage that = (FwScopeChangedMessage) o;
        return Objects.equals(scope, that.scope) && Objects.equals(changeType, that.changeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), scope, changeType);
    }
}

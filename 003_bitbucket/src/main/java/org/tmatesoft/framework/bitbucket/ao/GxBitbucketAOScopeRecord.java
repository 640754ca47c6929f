/*
 * Maps each row of the SCOPES table to an ActiveObjects entity keyed by the numeric encoded scope
 * id, and exposes it as a GxScopeRecord. State is kept as a plain string, and default methods
 * convert it to an enum and convert the ids to GxScopeId.
 */
package org.tmatesoft.framework.bitbucket.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRecord;

@Table("SCOPES")
@Preload
public interface GxBitbucketAOScopeRecord extends GxScopeRecord, RawEntity<Long> {

    @NotNull
    @PrimaryKey("SCOPE_ID")
    long getScopeId();

    long getParentScopeId();
    void setParentScopeId(long parentScopeId);

    void setState(String state);

    // these methods will never called by ActiveObjects so it's OK to have them default

    @Ignore
    default <E extends Enum<E>> E getState(Class<E> stateClass) {
        // Enum.valueOf throws IllegalArgumentException when the stored string names no constant of
        // stateClass, and throws NullPointerException when the state is null.
        return Enum.valueOf(stateClass, getState());
    }

    @Override
    @Ignore
    default GxScopeId getScope() { return GxScopeId.of(getScopeId()); }

    @Override
    @Ignore
    default GxScopeId getParentScope() {
        return GxScopeId.of(getParentScopeId());
    }

}

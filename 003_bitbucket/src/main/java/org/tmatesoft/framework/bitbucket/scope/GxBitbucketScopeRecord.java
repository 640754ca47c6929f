/*
 * Immutable, serializable snapshot of a stored scope record. copy turns an Active Objects scope
 * entity into this value by reading its scope id, parent scope id and state string once, so later
 * reads never touch the entity. Equality and hash code cover all three fields.
 */
package org.tmatesoft.framework.bitbucket.scope;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOScopeRecord;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRecord;

public class GxBitbucketScopeRecord implements GxScopeRecord, Serializable {
	
	private final GxScopeId id;
	private final GxScopeId parentId;
	private final String state;
	
	@Nullable
	public static GxBitbucketScopeRecord copy(@Nullable GxBitbucketAOScopeRecord record) {
		if (record == null) {
			return null;
		}
		return new GxBitbucketScopeRecord(record);
	}
	
	private GxBitbucketScopeRecord(GxBitbucketAOScopeRecord source) {
		this.id = GxScopeId.of(source.getScopeId());
		this.parentId = GxScopeId.of(source.getParentScopeId());
		this.state = source.getState();
	}
	
	@Override
	public GxScopeId getScope() {
		return this.id;
	}
	
	@Override
	public GxScopeId getParentScope() {
		return this.parentId;
	}
	
	@Override
	public String getState() {
		return this.state;
	}
	
	/**
	 * Maps the stored state string to the constant of the given enum with exactly that name.
	 * Enum.valueOf throws IllegalArgumentException when no constant matches, and
	 * NullPointerException when the state is null.
	 */
	public <E extends Enum<E>> E getState(Class<E> e) {
		return Enum.valueOf(e, getState());
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		GxBitbucketScopeRecord that = (GxBitbucketScopeRecord) o;
		return Objects.equals(this.id, that.id)
				&& Objects.equals(this.parentId, that.parentId)
				&& Objects.equals(this.state, that.state);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.id, this.parentId, this.state);
	}
	
}

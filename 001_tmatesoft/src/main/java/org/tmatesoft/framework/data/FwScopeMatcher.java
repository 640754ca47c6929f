/*
 * Immutable scope id and type criteria named "scope", which is the name that pairs this matcher
 * with FwScopeDataSource in the composite registry.
 */
package org.tmatesoft.framework.data;

import org.tmatesoft.framework.scheduler.IFwScopeType;

public class FwScopeMatcher implements IFwDataMatcher {

  private final long scopeId;
  private final IFwScopeType scopeType;

  public FwScopeMatcher(long scopeId, IFwScopeType scopeType) {
    this.scopeId = scopeId;
    this.scopeType = scopeType;
  }

  @Override
  public String name() {
    return "scope";
  }

  public IFwScopeType getScopeType() {
    return scopeType;
  }

  public long getScopeId() {
    return scopeId;
  }
}

/*
 * Exposes a scope's id, its parent scope and its state, as a string or an enum.
 */
package org.tmatesoft.framework.scope;

public interface GxScopeRecord {

  GxScopeId getScope();
  GxScopeId getParentScope();

  String getState();
  <E extends Enum<E>> E getState(Class<E> stateType);

}

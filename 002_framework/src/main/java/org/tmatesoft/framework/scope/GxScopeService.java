/*
 * Declares lookup of a scope's parent, record and typed objects, a filtered stream of scope
 * records, and enum state updates; getParentScope is annotated non-null, while getScopeRecord may
 * return null.
 */
package org.tmatesoft.framework.scope;

import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GxScopeService {

  @NotNull
  GxScopeId getParentScope(@NotNull GxScopeId scope);

  @Nullable
  GxScopeRecord getScopeRecord(@NotNull GxScopeId scope);

  <T> T getScopeObject(@NotNull GxScopeId scope, @NotNull Class<T> type);

  Stream<GxScopeRecord> scopesRecords(@NotNull Predicate<GxScopeRecord> filter);

  <E extends Enum<E>> void updateScopeState(@NotNull GxScopeId scope, @Nullable E state);

}

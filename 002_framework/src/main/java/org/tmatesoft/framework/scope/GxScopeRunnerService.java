/*
 * Declares applying a function to an object of a requested type for a given scope, returning the
 * function's result.
 */
package org.tmatesoft.framework.scope;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public interface GxScopeRunnerService {

  @SuppressWarnings("UnusedReturnValue")
  <T, R> R runForScope(@NotNull GxScopeId scope, @NotNull Class<T> type, @NotNull Function<T, R> scopedAction);

}

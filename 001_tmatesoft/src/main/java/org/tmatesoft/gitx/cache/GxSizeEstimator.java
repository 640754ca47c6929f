/*
 * Supplies the size each value adds to a GxCache total.
 */
package org.tmatesoft.gitx.cache;

import org.jetbrains.annotations.NotNull;

public interface GxSizeEstimator<T> {
  long estimate(@NotNull T data);
}

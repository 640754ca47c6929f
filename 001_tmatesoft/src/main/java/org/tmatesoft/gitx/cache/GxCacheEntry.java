/*
 * Holds one cached value until disposed; dispose clears it and reports whether a value was
 * present.
 */
package org.tmatesoft.gitx.cache;

import org.jetbrains.annotations.Nullable;

public class GxCacheEntry<T> {
  @Nullable
  private T data;

  public GxCacheEntry(@Nullable T data) {
    this.data = data;
  }

  @Nullable
  public T getData() {
    return data;
  }

  public boolean dispose() {
    T tmp = data;
    data = null;
    return tmp != null;
  }
}

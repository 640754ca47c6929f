/*
 * Keeps a size-bounded cache: add wraps each value in a GxCacheEntry for the caller and tracks it
 * through a weak reference carrying its estimated size. When the running total exceeds the limit,
 * the largest tracked entries are evicted first. Before each add, entries whose GxCacheEntry was
 * garbage collected are dropped. Evicting an entry disposes it, which clears its data for anyone
 * still holding it.
 */
package org.tmatesoft.gitx.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.jetbrains.annotations.NotNull;

public class GxCache<T> {
  @NotNull
  private final GxSizeEstimator<T> estimator;
  private final long limit;
  private long total;
  @NotNull
  private final PriorityQueue<WeakEntry<T>> queue;
  @NotNull
  private final ReferenceQueue<GxCacheEntry<T>> garbageCollectedEntries;

  public GxCache(@NotNull GxSizeEstimator<T> estimator, long limit) {
    this.estimator = estimator;
    this.limit = limit;

    // largest entries are evicted first
    queue = new PriorityQueue<>(Comparator.<WeakEntry<T>>reverseOrder());
    garbageCollectedEntries = new ReferenceQueue<>();
  }

  public long getLimit() {
    return limit;
  }

  public long getTotal() {
    return total;
  }

  /**
   * The caller must keep the returned entry strongly reachable. Once it is dropped, its weak
   * reference is enqueued and its size is taken off the total on a later add.
   */
  public GxCacheEntry<T> add(@NotNull T data) {
    removeGarbageCollectedEntries();
    long size = estimator.estimate(data);
    GxCacheEntry<T> strongEntry = new GxCacheEntry<>(data);
    WeakEntry<T> weakEntry = new WeakEntry<>(strongEntry, size, garbageCollectedEntries);

    queue.add(weakEntry);
    total += size;

    removeOverflowEntries();

    return strongEntry;
  }

  private void removeGarbageCollectedEntries() {
    for (; ; ) {
      WeakEntry<T> weakEntry = (WeakEntry<T>) garbageCollectedEntries.poll();
      if (weakEntry == null) {
        return;
      }
      GxCacheEntry<T> strongEntry = weakEntry.get();
      if (strongEntry != null) {
        strongEntry.dispose();
      }
      // The remove call is checked because an entry already evicted for size is no longer in the
      // queue, and subtracting its size again would undercount the total.
      boolean removed = queue.remove(weakEntry);
      if (removed) {
        total = Math.max(0L, total - weakEntry.size);
      }
    }
  }

  private void removeOverflowEntries() {
    // Example: with limit 100 and entries of 60 and 30, adding 50 gives a total of 140; polling
    // the 60 leaves 80, and the loop stops.
    while (total > limit) {
      WeakEntry<T> weakEntry = queue.poll();
      if (weakEntry == null) {
        return;
      }
      GxCacheEntry<T> strongEntry = weakEntry.get();
      if (strongEntry != null) {
        strongEntry.dispose();
      }
      total = Math.max(0L, total - weakEntry.size);
    }
  }

  /**
   * Disposes every still-reachable entry and drains the reference queue, so old references are not
   * processed against the reset total on a later add.
   */
  public void dispose() {
    while (true) {
      WeakEntry<T> weakEntry = queue.poll();
      if (weakEntry == null) {
        do {
          Reference<? extends GxCacheEntry<T>> ref = garbageCollectedEntries.poll();
          if (ref == null) {
            break;
          }
        } while (true);

        total = 0L;
        return;
      }
      GxCacheEntry<T> strongEntry = weakEntry.get();
      if (strongEntry != null) {
        strongEntry.dispose();
      }
    }
  }

  private static class WeakEntry<T> extends WeakReference<GxCacheEntry<T>> implements Comparable<WeakEntry<T>> {
    private final long size;

    public WeakEntry(@NotNull GxCacheEntry<T> strongEntry, long size, @NotNull ReferenceQueue<? super GxCacheEntry<T>> q) {
      super(strongEntry, q);
      this.size = size;
    }

    @Override
    public int compareTo(@NotNull WeakEntry<T> e) {
      return Long.compare(size, e.size);
    }
  }
}

/*
 * Caches one data value per registered query and computes it lazily. register and unregister keep
 * a reference count per query. executeQueries runs the subclass's executeQuery for queries without
 * cached data and returns a snapshot. invalidate lets cached entries be dropped or replaced in
 * response to a platform event. The public methods synchronize on the executor.
 */
package org.tmatesoft.framework.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.framework.job.GxJobRecord;
import org.tmatesoft.framework.log.GxLoggedActivity;
import org.tmatesoft.util.event.GxProgressMonitor;

public abstract class GxQueryExecutor<Q extends GxQuery, D> {

  protected static final Logger log = LoggerFactory.getLogger(GxQueryExecutor.class);

  private final Class<Q> queryType;
  private final Map<Q, Integer> queries;
  private final Map<Q, D> data;

  protected GxQueryExecutor(Class<Q> queryType) {
    this.queryType = queryType;
    this.queries = new HashMap<>();
    this.data = new HashMap<>();
  }

  public Class<Q> getQueryType() {
    return queryType;
  }

  public synchronized void register(Q query) {
    // A first registration inserts 0 and then counts up to 1; later ones only count up.
    queries.putIfAbsent(query, 0);
    queries.computeIfPresent(query, (q, count) -> count + 1);
    log.trace("query registered: {} ({})", query, queries.get(query));
  }

  public synchronized void unregister(Q query) {
    // A null result means either the count reached zero and the entry was removed, or the query
    // was never registered; either way its cached data goes.
    if (queries.computeIfPresent(query, (q, count) -> count - 1 > 0 ? count - 1 : null) == null) {
      data.remove(query);
    }
    log.trace("query unregistered: {} ({})", query, queries.getOrDefault(query, 0));
  }

  @SafeVarargs
  public final synchronized Map<Q, Object> executeQueries(GxProgressMonitor monitor, Q... limit) {
    Collection<Q> effectiveQueries = getEffectiveQueries(limit);

    Map<Q, Object> snapshot = new HashMap<>();

    for (Q query : effectiveQueries) {
      try (GxProgressMonitor ignored = logForQuery(query, monitor)) {
        // A failure returns null, so nothing is cached, the snapshot gets a GENERATOR_ERROR entry,
        // and the query is retried on the next call.
        data.computeIfAbsent(query, q -> {
          try {
            return executeQuery(q);
          } catch (Throwable th) {
            log.error("error executing query", th);
            snapshot.put(query, new GxQueryError(GxQueryError.GENERATOR_ERROR, "error executing query '" +
                query.getType() + "'", th));
            return null;
          } finally {
            log.trace("executed");
          }
        });
      }
    }
    // Copies all cached data, so earlier results for queries outside the limit appear too; a
    // failed query keeps its error because it has no cache entry.
    snapshot.putAll(data);
    return snapshot;
  }

  @SafeVarargs
  public final synchronized boolean invalidate(@NotNull Object event, GxProgressMonitor monitor, Q... limit) {
    Collection<Q> effectiveQueries = getEffectiveQueries(limit);
    boolean updated = false;
    for (Q query : effectiveQueries) {
      try (GxProgressMonitor ignored = logForQuery(query, monitor)) {
        D oldData = data.get(query);
        // Only cached entries reach invalidateQuery; a null result removes the entry so the next
        // execution recomputes it, and change is detected by reference.
        D newData = data.computeIfPresent(query, (q, d) -> invalidateQuery(query, d, event));
        if (newData != oldData) {
          if (newData == null) {
            log.trace("data invalidated");
          } else {
            log.trace("data recomputed");
          }
        }
        updated |= newData != oldData;
      }
    }
    return updated;
  }

  private GxProgressMonitor logForQuery(GxQuery query, GxProgressMonitor monitor) {
    GxLoggedActivity loggedActivity = monitor.getActivityByClass(GxLoggedActivity.class);
    String logName = loggedActivity != null ? loggedActivity.getLogName() : "query";
    return monitor.newSubMonitor(new GxLoggedActivity(logName, query.getScope(), query.toString()));
  }

  @SafeVarargs
  private final Collection<Q> getEffectiveQueries(Q... limit) {
    // A null or empty limit means every registered query; limit entries that are not registered
    // are ignored.
    Collection<Q> effectiveQueries = new HashSet<>(queries.keySet());
    if (limit != null && limit.length > 0) {
      List<Q> userQueries = Arrays.asList(limit);
      effectiveQueries.removeIf(q -> !userQueries.contains(q));
    }
    return effectiveQueries;
  }

  @NotNull
  protected abstract D executeQuery(@NotNull Q query);

  @Nullable
  protected D invalidateQuery(@NotNull Q query, @NotNull D oldData, @NotNull Object platformEvent) {
    // By default only job records for which isInvalidatingEvent returns true clear the data, and
    // here it always returns false.
    if (platformEvent instanceof GxJobRecord && isInvalidatingEvent(query, (GxJobRecord) platformEvent)) {
      return null;
    }
    return oldData;
  }

  protected boolean isInvalidatingEvent(@NotNull Q query, @NotNull GxJobRecord jobRecord) {
    return false;
  }
}

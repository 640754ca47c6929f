/*
 * Keeps the live state of one query session: which queries it tracks, under which names, and a
 * per-name snapshot that is pushed to a consumer's blocking queue when it changes. update installs
 * a fresh queue, sends a SHUTDOWN error to the queue it replaces, and compares the session's
 * queries with the tracked ones, calling register and unregister for the difference. offer then
 * folds incoming results into data, rebuilds the snapshot and enqueues a copy only if something
 * changed. release tears down registration only for the queue that is still current, and every
 * public method that touches shared state holds the instance monitor.
 */
package org.tmatesoft.framework.query;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.framework.scope.GxScopeId;

public class GxQuerySessionQueue {

    private static final Logger log = LoggerFactory.getLogger(GxQuerySessionQueue.class);

    /**
     * The consumer's queue; it is null before the first update and after release, and while it is
     * null offer and offerError drop their input.
     */
    private final AtomicReference<BlockingQueue<Map<String, Object>>> queue;
    private final GxQuerySessionId sessionId;
    private final GxScopeId scope;

    /**
     * Maps each name to its query; several names may share one query, so data is keyed by query
     * while snapshot is keyed by name.
     */
    private final Map<String, GxQuery> queries;
    private final Map<String, GxQueryErrorStrategy> errorStrategies;
    /**
     * Latest result per tracked query; a newly registered query holds null until the next offer.
     */
    private final Map<GxQuery, Object> data;
    /**
     * Maps each name to the value last pushed; the queue receives copies, so later edits here
     * don't reach the consumer.
     */
    private final Map<String, Object> snapshot;

    public GxQuerySessionQueue(GxQuerySessionId sessionId, GxScopeId scope) {
        this.sessionId = sessionId;
        this.scope = scope;
        this.queue = new AtomicReference<>(null);

        this.data = new HashMap<>();
        this.snapshot = new HashMap<>();
        this.queries = new HashMap<>();
        this.errorStrategies = new HashMap<>();

        // Marker entry that makes the first updateSnapshot report a change, so the first offer
        // always pushes a snapshot even when every value is null.
        this.snapshot.put("never-updated", this);
    }

    public GxQuerySessionId getSessionId() {
        return sessionId;
    }

    public GxScopeId getScope() {
        return scope;
    }

    public synchronized void offerError(@NotNull Object error) {
        BlockingQueue<Map<String, Object>> queue = this.queue.get();
        if (queue != null) {
            // Errors bypass the snapshot and go straight to the current queue; with no queue they
            // are dropped.
            queue.offer(new HashMap<>(Collections.singletonMap("", error)));
        }
    }

    public synchronized void offer(Map<GxQuery, Object> incomingData) {
        BlockingQueue<Map<String, Object>> queue = this.queue.get();
        if (queue == null) {
            return;
        }

        // Only queries already tracked are refreshed; a tracked query missing from incomingData
        // gets a GENERATOR_NOT_FOUND error, and extra entries in incomingData are ignored.
        data.replaceAll((q, d) -> {
            return incomingData.getOrDefault(q, new GxQueryError(GxQueryError.GENERATOR_NOT_FOUND, "unknown query type '" + q.getType() + "'"));
        });

        if (updateSnapshot()) {
            log.trace("snapshot pushed: {}", getSessionId());
            queue.offer(new HashMap<>(snapshot));
        }
    }

    public synchronized Collection<GxQuery> getQueries() {
        return new HashSet<>(data.keySet());
    }

    public synchronized BlockingQueue<Map<String, Object>> update(GxQuerySession session,
                                                                  @NotNull Consumer<GxQuery> register,
                                                                  @NotNull Consumer<GxQuery> unregister) {
        BlockingQueue<Map<String, Object>> newQueue = new LinkedBlockingQueue<>();
        // The queue is swapped before the queries are compared, so the old reader is told to stop
        // with a SHUTDOWN error while the new queue is returned to the caller.
        BlockingQueue<Map<String, Object>> oldQueue = queue.getAndSet(newQueue);
        if (oldQueue != null) {
            log.trace("sending shutdown request to old queue: {}", getSessionId());
            oldQueue.offer(Collections.singletonMap("", new GxQueryError(GxQueryError.SHUTDOWN)));
        } else {
            log.trace("old queue is not present: {}", getSessionId());
        }

        Collection<GxQuery> newQueries = session.getQueries();
        Collection<GxQuery> oldQueries = new HashSet<>(data.keySet());

        Map<String, GxQuery> newQueriesMap = new HashMap<>();
        Map<String, GxQueryErrorStrategy> newErrorStrategies = new HashMap<>();

        // Queries are matched by equals, so an equal query kept across updates is neither
        // registered again nor loses its last result.
        for (GxQuery newQuery : newQueries) {
            if (!oldQueries.contains(newQuery)) {
                register.accept(newQuery);
                data.put(newQuery, null);
            }
            for (String name : session.getQueryNames(newQuery)) {
                newQueriesMap.put(name, newQuery);
                newErrorStrategies.put(name, session.getErrorStrategy(name));
            }
        }
        for (GxQuery oldQuery : oldQueries) {
            if (!newQueries.contains(oldQuery)) {
                unregister.accept(oldQuery);
                data.remove(oldQuery);
            }
        }

        // The name maps are rebuilt whole, since a name may now point to a different query or
        // strategy.
        queries.clear();
        queries.putAll(newQueriesMap);

        errorStrategies.clear();
        errorStrategies.putAll(newErrorStrategies);

        return newQueue;
    }

    public synchronized boolean hasQueue(BlockingQueue<Map<String, Object>> queue) {
        return this.queue.get() == queue;
    }

    public synchronized boolean release(BlockingQueue<Map<String, Object>> queue,
                                        @NotNull Consumer<GxQuery> unregister) {
        // Identity check: a consumer holding a replaced queue gets false and can't unregister the
        // queries a newer queue still uses.
        if (this.queue.get() == queue) {
            this.queue.set(null);
            data.keySet().forEach(unregister);
            // Unregistered queries are forgotten, so a later update registers them again.
            data.clear();
            queue.offer(Collections.singletonMap("", new GxQueryError(GxQueryError.SHUTDOWN)));
            return true;
        } else {
            return false;
        }
    }

    private boolean updateSnapshot() {
        // True only on the first call, while the marker is still present.
        boolean updated = snapshot.remove("never-updated", this);

        for (String name : queries.keySet()) {
            Object oldValue = snapshot.get(name);
            // Errors are sticky: unless the name's strategy is CONTINUE (a missing strategy also
            // counts as not CONTINUE), a stored error is kept and new values for that name are not
            // copied. Example: with ABORT, once name a holds an error, a later successful result
            // leaves a unchanged.
            if (oldValue instanceof GxQueryError &&
                    errorStrategies.get(name) != GxQueryErrorStrategy.CONTINUE) {
                continue;
            }
            Object newValue = data.get(queries.get(name));
            snapshot.put(name, newValue);
            updated |= !Objects.equals(oldValue, newValue);
        }

        // Drops names no longer in the session, the marker included; any removal counts as a
        // change.
        updated |= snapshot.keySet().removeIf(k -> !queries.containsKey(k));
        return updated;
    }

    @Override
    public String toString() {
        return "queue-" + sessionId.toShortString();
    }

}

/*
 * Serves query snapshots to sessions through blocking queues. Executors are registered per query
 * type. Sessions obtain a queue, handing it callbacks that register or unregister their queries
 * with the matching executors, and release it, optionally after a delay on a scheduler thread. A
 * single event thread runs the loop in run: a queue update triggers a snapshot for that session,
 * an executor invalidation triggers snapshots for every session using an affected executor, and
 * idle polls while sessions exist invalidate with the current time. Session state is guarded by
 * the service's monitor.
 */
package org.tmatesoft.framework.query;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.framework.license.GxLicenseService;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.log.GxLoggedActivity;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxQueryService
    implements Runnable {

  protected static final Logger log = LoggerFactory.getLogger(GxQueryService.class);

  /**
   * Keyed by the query type string that getExecutor looks up through GxQuery.getType.
   */
  private final Map<String, GxQueryExecutor<? extends GxQuery, ?>> executors;
  private final Map<GxQuerySessionId, GxQuerySessionQueue> sessionQueues;
  private final LinkedBlockingQueue<QueryEvent> eventQueue;
  private final ExecutorService eventProcessor;
  private final ScheduledExecutorService releaseProcessor;
  private final GxLicenseService licenseService;
  private final GxLogService<?> logService;

  public GxQueryService(GxLicenseService licenseService, GxLogService<?> logService) {
    this.licenseService = licenseService;
    this.logService = logService;
    sessionQueues = new HashMap<>();
    eventQueue = new LinkedBlockingQueue<>();
    // A single daemon thread, so events are handled one at a time in queue order.
    eventProcessor = Executors.newSingleThreadExecutor(GxUtil.newDaemonThreadFactory("query-executor"));
    releaseProcessor = Executors.newSingleThreadScheduledExecutor(GxUtil.newDaemonThreadFactory("queue-release"));

    executors = new HashMap<>();
  }

  public void start() {
    eventProcessor.submit(this);
  }

  public void stop() {
    log.trace("stopping query service");
    // send shutdown event
    eventQueue.offer(new ShutdownEvent());

    // stop processors
    eventProcessor.shutdown();
    releaseProcessor.shutdown();

    try {
      // The shutdown event lets the loop exit on its own; after five seconds each executor is
      // forced down.
      if (!eventProcessor.awaitTermination(5, TimeUnit.SECONDS)) {
        eventProcessor.shutdownNow();
        log.error("query service stopped abnormally on timeout");
      }
      if (!releaseProcessor.awaitTermination(5, TimeUnit.SECONDS)) {
        releaseProcessor.shutdownNow();
        log.error("query service stopped abnormally on timeout");
      }
    } catch (InterruptedException e) {
      log.warn(e.getMessage(), e);
    }
  }

  protected void registerExecutor(String queryType, GxQueryExecutor<?, ?> executor) {
    executors.put(queryType, executor);
  }

  protected GxLogService<?> getLogService() {
    return logService;
  }

  @Override
  public void run() {
    try (GxProgressMonitor monitor = logService.createMonitor("query", GxScopeId.GLOBAL)) {
      while (true) {
        boolean hasQueues;
        synchronized (this) {
          hasQueues = !sessionQueues.isEmpty();
        }
        QueryEvent event;
        try {
          // With live sessions the poll times out after two seconds and yields null, which falls
          // through to the time-based invalidation; with none the thread blocks until an event
          // arrives.
          event = hasQueues ? eventQueue.poll(2, TimeUnit.SECONDS) : eventQueue.take();
        } catch (InterruptedException ignore) {
          break;
        }
        // The license is checked before the event type, so without a license every event, a
        // shutdown event included, only pushes a NO_LICENSE error to all sessions and the loop
        // goes on.
        if (!licenseService.hasLicense()) {
          pushError(new GxQueryError(GxQueryError.NO_LICENSE, "No license"));
          continue;
        } else if (event instanceof ShutdownEvent) {
          pushError(new GxQueryError(GxQueryError.SHUTDOWN, "App disabled"));
          break;
        } else if (event instanceof InvalidatedEvent) {
          pushSnapshot((Collection) ((InvalidatedEvent) event).getInvalidatedExecutors(), monitor);
        } else if (event instanceof QueueUpdatedEvent) {
          pushSnapshot(((QueueUpdatedEvent) event).getSessionId(), monitor);
        } else {
          // no event provided -> trigger queries with 'now' amend interval
          invalidate(new GxQueryUpdateInterval(System.currentTimeMillis()));
        }
      }
    }
  }

  private synchronized void pushError(GxQueryError error) {
    // Errors go to every session queue, whatever its scope.
    sessionQueues.values().forEach(q -> q.offerError(error));
  }

  private synchronized void pushSnapshot(GxQuerySessionId sessionId, GxProgressMonitor monitor) {
    GxQuerySessionQueue queue = sessionQueues.get(sessionId);
    if (queue == null) {
      return;
    }
    Collection<GxQuery> queries = queue.getQueries();
    // Each query's executor is run with all of the session's queries as the limit, so only its own
    // registered ones execute. An executor shared by several queries is called once per query,
    // query types without an executor are skipped, and results are merged into the first map.
    Map<GxQuery, Object> snapshot = queries.stream()
        .map(this::getExecutor)
        .filter(Objects::nonNull)
        .map(e -> e.executeQueries(monitor, queries.toArray(new GxQuery[0])))
        .reduce((m1, m2) -> {
          m1.putAll(m2);
          return m1;
        })
        .orElse(Collections.emptyMap());

    queue.offer(snapshot);
  }

  private synchronized void pushSnapshot(Collection<GxQueryExecutor<?, ?>> invalidatedExecutors,
                                         GxProgressMonitor monitor) {

    Collection<GxQuerySessionQueue> allQueues = sessionQueues.values();

    Collection<GxQueryExecutor<GxQuery, ?>> relevantExecutors = new HashSet<>();
    Collection<GxQuerySessionQueue> relevantQueues = new HashSet<>();

    for (GxQuerySessionQueue queue : allQueues) {
      // The executors that serve this queue's queries; the queue is relevant when any of them was
      // invalidated.
      Set<? extends GxQueryExecutor<GxQuery, ?>> queryExecutors = queue.getQueries().stream()
          .map(this::getExecutor)
          .filter(Objects::nonNull)
          .collect(Collectors.toSet());

      for (GxQueryExecutor<?, ?> executor : invalidatedExecutors) {
        if (queryExecutors.contains(executor)) {
          // All of a relevant queue's executors are rerun, not only the invalidated ones, so its
          // snapshot is complete.
          relevantExecutors.addAll(queryExecutors);
          relevantQueues.add(queue);
          break;
        }
      }
    }

    if (relevantQueues.isEmpty()) {
      log.trace("no accepting queues");
      return;
    }

    // Executors run without a limit, covering all their registered queries, and the one merged map
    // is offered to every relevant queue.
    relevantExecutors.stream()
        .map(e -> e.executeQueries(monitor))
        .reduce((m1, m2) -> {
          m1.putAll(m2);
          return m1;
        })
        .ifPresent(s ->
            relevantQueues.forEach(q -> q.offer(s)));
  }

  @NotNull
  public synchronized BlockingQueue<Map<String, Object>> obtainQueue(@NotNull GxQuerySession session) {
    GxQuerySessionId sessionId = session.getSessionId();
    GxScopeId scope = session.getScope();

    log.trace("queue request");

    // Used only for the trace below; an existing session queue is reused and updated.
    boolean replace = sessionQueues.containsKey(sessionId);
    GxQuerySessionQueue newQueue = sessionQueues.computeIfAbsent(sessionId,
        id -> new GxQuerySessionQueue(id, scope));

    try {
      // Passes the service's register and unregister methods, so the session queue can change
      // executor reference counts.
      return newQueue.update(session, this::register, this::unregister);
    } finally {
      log.trace("queue obtained (replace = {})", replace);
      // This runs in a finally block, so a snapshot request is queued even if the update throws;
      // the event thread then pushes a fresh snapshot for this session.
      eventQueue.offer(new QueueUpdatedEvent(sessionId));
    }
  }

  public synchronized void releaseQueue(@NotNull GxQuerySessionId sessionId,
                                        @NotNull BlockingQueue<Map<String, Object>> queue,
                                        long delay,
                                        TimeUnit timeUnit,
                                        GxProgressMonitor monitor) {
    GxQuerySessionQueue sessionQueue = sessionQueues.get(sessionId);
    // A queue that was already replaced or released is ignored, which also turns the delayed call
    // into a no-op in that case.
    if (sessionQueue == null || !sessionQueue.hasQueue(queue)) {
      log.trace("queue already released");
      return;
    }
    if (delay > 0) {
      log.trace("queue release request");
      // schedule removal
      try {
        // The delayed task opens its own monitor, so the log name, scope and qualifier are
        // captured now. Without a logged activity they fall back to "query" and to the session
        // queue's scope and string.
        GxLoggedActivity loggedActivity = monitor.getActivityByClass(GxLoggedActivity.class);
        String logName = loggedActivity != null ? loggedActivity.getLogName() : "query";
        GxScopeId logScope = loggedActivity != null ? loggedActivity.getLogScope() : sessionQueue.getScope();
        String logQualifier = loggedActivity != null ? loggedActivity.getLogQualifier() : sessionQueue.toString();
        releaseProcessor.schedule(() -> {
          try (GxProgressMonitor releaseMonitor = logService.createMonitor(logName, logScope, logQualifier)) {
            // Re-enters with zero delay on the scheduler thread, taking the immediate release
            // path.
            releaseQueue(sessionId, queue, 0, TimeUnit.SECONDS, releaseMonitor);
          }
        }, delay, timeUnit);
      } catch (Throwable th) {
        // Scheduling fails, for example, once stop has shut the scheduler down; the queue then
        // stays registered.
        log.warn("error scheduling queue release");
      }

    } else if (sessionQueue.release(queue, this::unregister)) {
      // Removes the entry only if it still maps to this session queue.
      sessionQueues.remove(sessionId, sessionQueue);
      log.trace("queue released");
    }
  }

  private void unregister(GxQuery query) {
    GxQueryExecutor<GxQuery, ?> executor = getExecutor(query);
    if (executor != null) {
      executor.unregister(query);
    }
  }

  private void register(GxQuery query) {
    GxQueryExecutor<GxQuery, ?> executor = getExecutor(query);
    if (executor != null) {
      executor.register(query);
    }
  }

  @Nullable
  protected GxQueryExecutor<GxQuery, ?> getExecutor(GxQuery query) {
    // Returns null when no executor was registered for the query's type; callers skip such
    // queries.
    return (GxQueryExecutor<GxQuery, ?>) executors.get(query.getType());
  }

  /**
   * Runs on the caller's thread, which in run is the event loop. Every executor is asked with no
   * limit, and those reporting a change are collected into one event that the loop then turns into
   * snapshots.
   */
  protected void invalidate(@NotNull Object platformEvent) {
    try (GxProgressMonitor monitor = logService.createMonitor("query", GxScopeId.GLOBAL, "event")) {
      InvalidatedEvent event = new InvalidatedEvent();

      executors.values().stream()
          .filter(e -> e.invalidate(platformEvent, monitor))
          .forEach(event::invalidate);

      if (!event.isEmpty()) {
        log.trace("{} invalidated:", platformEvent.getClass().getSimpleName());
        event.getInvalidatedExecutors().forEach(e -> log.trace("  {}", e.getClass().getSimpleName()));
        eventQueue.offer(event);
      }
    }
  }


  private static abstract class QueryEvent {
  }

  private static class ShutdownEvent extends QueryEvent {
    private ShutdownEvent() {
    }
  }

  private static class QueueUpdatedEvent extends QueryEvent {
    private final GxQuerySessionId sessionId;

    private QueueUpdatedEvent(GxQuerySessionId sessionId) {
      this.sessionId = sessionId;
    }

    public GxQuerySessionId getSessionId() {
      return sessionId;
    }
  }

  private static class InvalidatedEvent extends QueryEvent {
    /**
     * A set, so an executor is recorded once per event.
     */
    private final Collection<GxQueryExecutor<? extends GxQuery, ?>> invalidated;

    public InvalidatedEvent() {
      invalidated = new HashSet<>();
    }

    public void invalidate(@NotNull GxQueryExecutor<? extends GxQuery, ?> executor) {
      invalidated.add(executor);
    }

    public boolean isEmpty() {
      return invalidated.isEmpty();
    }

    public Collection<GxQueryExecutor<? extends GxQuery, ?>> getInvalidatedExecutors() {
      return invalidated;
    }
  }
}

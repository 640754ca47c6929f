/*
 * Serves a JSON-over-text protocol. Each request handler checks the license, parses one JSON
 * packet from the reader and answers on the writer with a packet that holds a header and a data,
 * error or per-query body. Schedule and cancel requests decode a job descriptor and pass it to the
 * job service. Query requests decode connection settings and a query session, then poll a snapshot
 * queue taken from the query service, either as a long poll or once, and release it afterwards.
 * Each request runs under a sub-monitor from logForRequest, and subclasses supply the current user
 * id.
 */
package org.tmatesoft.framework.rest;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.job.GxJobService;
import org.tmatesoft.framework.json.GxJsonService;
import org.tmatesoft.framework.license.GxLicenseService;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.log.GxLoggedActivity;
import org.tmatesoft.framework.query.GxQueryError;
import org.tmatesoft.framework.query.GxQueryErrorStrategy;
import org.tmatesoft.framework.query.GxQueryService;
import org.tmatesoft.framework.query.GxQuerySession;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.settings.GxConnectionSettings;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public abstract class GxRestService {

  protected static final Logger log = LoggerFactory.getLogger(GxRestService.class);

  private final GxJsonService jsonService;
  private final GxJobService jobService;
  private final GxQueryService queryService;
  private final GxLicenseService licenseService;
  private final GxLogService<?> logService;

  public GxRestService(GxJsonService jsonService, GxJobService jobService, GxQueryService queryService, GxLicenseService licenseService, GxLogService<?> logService) {
    this.jsonService = jsonService;
    this.jobService = jobService;
    this.queryService = queryService;
    this.licenseService = licenseService;
    this.logService = logService;
  }

  /**
   * Supplies the user id that handleSchedule stamps onto every scheduled job, replacing any user
   * id sent in the request.
   */
  protected abstract int getUserId();

  /**
   * Creates a monitor in the "rest" log with the UNKNOWN scope, labelled by the given qualifier.
   */
  protected GxProgressMonitor createRestRequestMonitor(String qualifier) {
    return logService.createMonitor("rest", GxScopeId.UNKNOWN, qualifier);
  }

  /**
   * The descriptor is read from "job" or, failing that, "data", and the job is cancelled by its
   * id. The descriptor as received is echoed back as data. A missing descriptor or id yields a
   * parse error. A null packet means readJsonObject has already written an error, so nothing more
   * is written.
   */
  protected void handleCancel(Writer writer, Reader reader, GxProgressMonitor monitor) {

    if (!licenseService.hasLicense()) {
      writeError(new GxQueryError(510, "no license"), writer);
      return;
    }

    JsonObject packet = this.readJsonObject(reader, writer);
    if (packet != null) {

      GxJobDescriptor jobDescriptor = this.readTypedValue(packet, GxJobDescriptor.class, null, "job", "data");
      if (jobDescriptor != null && jobDescriptor.getId() != null) {

        GxJobId jobId = jobDescriptor.getId();

        // The qualifier uses the job's short id form, and try-with-resources closes the
        // sub-monitor only after the reply is written.
        try (GxProgressMonitor ignore = logForRequest(jobDescriptor.getScope(), "cancel-" + jobId.toShortString(), monitor)) {
          jobService.cancel(jobId);
          writeData(jobDescriptor, writer);
        }

      } else {
        writeError(new GxQueryError(GxQueryError.PARSE_ERROR, "failed to parse cancel job json request"), writer);
      }

    }

  }

  protected void handleSchedule(Writer writer, Reader reader, GxProgressMonitor monitor) {

    if (!licenseService.hasLicense()) {
      writeError(new GxQueryError(510, "no license"), writer);
      return;
    }

    JsonObject packet = this.readJsonObject(reader, writer);
    if (packet != null) {

      GxJobDescriptor jobDescriptor = this.readTypedValue(packet, GxJobDescriptor.class, null, "job", "data");
      if (jobDescriptor != null) {

        // The logged qualifier is built from the descriptor as received, before the user id is
        // set.
        try (GxProgressMonitor ignore = logForRequest(jobDescriptor.getScope(), "schedule-" + jobDescriptor.toString(), monitor)) {

          GxJobDescriptor jobDescriptorWithUser = GxJobDescriptor.builder(jobDescriptor)
              .setUserId(getUserId()).build();

          // The reply is the descriptor returned by the job service, not the one the client sent.
          GxJobDescriptor scheduledJobDescriptor = jobService.schedule(jobDescriptorWithUser);
          writeData(scheduledJobDescriptor, writer);

        }

      } else {
        writeError(new GxQueryError(GxQueryError.PARSE_ERROR, "failed to parse schedule job json request"), writer);
      }

    }

  }

  protected void handleQuery(Writer writer, Reader reader, GxProgressMonitor monitor) {

    if (!licenseService.hasLicense()) {
      writeError(new GxQueryError(510, "no license"), writer);
      return;
    }

    JsonObject packet = readJsonObject(reader, writer);
    if (packet == null) {
      return;
    }

    // Settings come from the first of "header", "connection" or "settings" that decodes. If none
    // does, default settings are used, so a request without settings still runs in whichever mode
    // the defaults pick.
    GxConnectionSettings settings = this.readTypedValue(packet, GxConnectionSettings.class, new GxConnectionSettings(), "header", "connection", "settings");
    // Unlike settings, a session is required; without one the request ends with a parse error.
    GxQuerySession session = readTypedValue(packet, GxQuerySession.class, null, "data", "queries", "query");
    if (session == null) {

      writeError(new GxQueryError(GxQueryError.PARSE_ERROR, "failed to parse queries"), writer);
      return;

    }

    try (GxProgressMonitor requestMonitor = logForRequest(session.getScope(), session.toString(), monitor)) {

      // The long-poll flag chooses between a loop that streams many snapshots and a single poll
      // with one reply.
      if (settings.isLongPollEnabled()) {
        handleLongQuery(settings, session, writer, requestMonitor);
      } else {
        handleOneShotQuery(settings, session, writer, requestMonitor);
      }

    }

  }

  /**
   * Loops until the duration has passed since start. Each pass writes a separator as a heartbeat,
   * then waits up to the heartbeat interval for a snapshot. Because it is a do-while, at least one
   * heartbeat and one poll happen even when the duration is zero or negative. Example: duration
   * 30000 and ping interval 0 give a heartbeat of 1000 ms, so with no data the loop runs about 30
   * times.
   */
  private void handleLongQuery(GxConnectionSettings settings, GxQuerySession session, Writer writer, GxProgressMonitor monitor) {

    long heartbeat = Math.max(1000L, settings.getLongPollPingInterval());
    long duration = settings.getLongPollDuration();
    long startTime = System.currentTimeMillis();

    BlockingQueue<Map<String, Object>> queue = queryService.obtainQueue(session);
    // Delay in seconds handed to releaseQueue; it stays 5 after a normal end and drops to 0 when
    // an abort error closes the connection.
    long queueReleaseDelay = 5L;
    try {

      do {
        writeHeartbeat(settings, writer);

        Map<String, Object> snapshot;

        try {
          // An interrupt ends the loop; the finally block still releases the queue.
          snapshot = queue.poll(Math.max(100L, heartbeat), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
          break;
        }

        if (snapshot != null) {

          GxQueryError error = findAbortError(snapshot, session).orElse(null);
          if (error != null) {

            if (error.getErrorCode() == GxQueryError.SHUTDOWN) {
              log.trace("force closing connection on release request");
            } else {
              log.trace("force closing connection on error : {}", error);
            }

            writeError(error, writer);
            queueReleaseDelay = 0L;
            break;

          } else {

            log.trace("snapshot received, {} queries reported", snapshot.size());
            writeSnapshot(snapshot, writer);

          }

        }

        // Only logs; the loop condition below makes the same check and ends the loop.
        if (duration <= (System.currentTimeMillis() - startTime)) {
          log.trace("closing connection on time");
        }

      } while (duration > (System.currentTimeMillis() - startTime));

    } finally {
      queryService.releaseQueue(session.getSessionId(), queue, queueReleaseDelay, TimeUnit.SECONDS, monitor);
    }

  }

  /**
   * Polls once for up to the short-poll timeout in milliseconds. A negative timeout is clamped to
   * 0, so poll returns at once. With no snapshot the reply is a 503 "timeout" error, and the queue
   * is released with no delay.
   */
  private void handleOneShotQuery(GxConnectionSettings settings, GxQuerySession session, Writer writer, GxProgressMonitor monitor) {

    long timeout = settings.getShortPollTimeout();

    BlockingQueue<Map<String, Object>> queue = queryService.obtainQueue(session);
    try {

      Map<String, Object> snapshot = queue.poll(Math.max(0L, timeout), TimeUnit.MILLISECONDS);

      if (snapshot != null) {

        GxQueryError error = findAbortError(snapshot, session).orElse(null);
        if (error == null) {

          log.trace("snapshot received, {} queries reported", snapshot.size());
          writeSnapshot(snapshot, writer);

        } else {

          log.trace("error received: {}", error);
          writeError(error, writer);

        }

      } else {

        writeError(new GxQueryError(503, "timeout"), writer);

      }

    } catch (InterruptedException e) {
      // The interrupt is kept for the caller.
      Thread.currentThread().interrupt();
    } finally {
      queryService.releaseQueue(session.getSessionId(), queue, 0L, TimeUnit.SECONDS, monitor);
    }

  }

  /**
   * Returns the first error entry in the snapshot's iteration order whose code is SHUTDOWN or 510
   * (the code the handlers use for "no license"), or whose query has the ABORT strategy. Other
   * errors are not returned and travel as per-query errors through writeSnapshot.
   */
  private Optional<GxQueryError> findAbortError(Map<String, Object> snapshot, GxQuerySession session) {
    return snapshot.entrySet().stream()
        .filter(e -> (e.getValue() instanceof GxQueryError))
        .filter(e -> ((GxQueryError) e.getValue()).getErrorCode() == GxQueryError.SHUTDOWN
            || ((GxQueryError) e.getValue()).getErrorCode() == 510
            || session.getErrorStrategy(e.getKey()) == GxQueryErrorStrategy.ABORT)
        .map(Map.Entry::getValue)
        .map(GxQueryError.class::cast)
        .findFirst();
  }

  private void writeData(Object data, Writer writer) {
    writeObject(data, "data", writer);
  }

  private void writeError(Object data, Writer writer) {
    writeObject(data, "error", writer);
  }

  /**
   * On a read exception it writes a parse error and returns null. If the service returns null, a
   * plain string error is written and null is still returned, so callers only need to return when
   * they get null.
   */
  protected JsonObject readJsonObject(Reader reader, Writer writer) {

    JsonObject packet;
    try {
      packet = jsonService.read(reader, JsonObject.class);
    } catch (Throwable th) {
      writeError(new GxQueryError(GxQueryError.PARSE_ERROR, "failed to parse json data", th), writer);
      return null;
    }

    if (packet == null) {
      writeError("failed to read json data", writer);
    }

    return packet;

  }

  /**
   * Tries the names in order; the first one present whose value decodes to non-null wins. Decode
   * failures are logged and skipped. Example: if "job" fails to decode but "data" decodes, the
   * "data" value is returned. If no name yields a value, the default is returned.
   */
  protected <T> T readTypedValue(JsonObject object, Class<T> type, T defaultValue, String... names) {

    for (int i = 0; names != null && i < names.length; i++) {

      if (object != null && object.has(names[i])) {
        try {

          T value = jsonService.read(object.get(names[i]), type);
          if (value != null) {
            return value;
          }

        } catch (Throwable th) {
          log.warn("error reading json object", th);
        }
      }

    }

    return defaultValue;

  }

  /**
   * Uses the settings' separator, or a blank line of two CRLF pairs, and flushes so the client
   * receives it while the server waits. An IOException is rethrown unchecked through
   * GxException.wrap.
   */
  protected void writeHeartbeat(GxConnectionSettings settings, Writer writer) {
    String separator = settings != null && settings.getSeparator() != null ? settings.getSeparator() : "\r\n\r\n";
    try {
      writer.write(separator);
      writer.flush();
    } catch (IOException e) {
      throw GxException.wrap(e);
    }
  }

  /**
   * Builds one body entry and one header entry per query, keyed by query name. Because
   * LinkedHashMap keeps insertion order, the header comes last. Example: {q1: data, q2: error}
   * gives
   * {"q1":{"data":…},"q2":{"error":…},"header":{"q1":{"type":"data"},"q2":{"type":"error"},"type":"snapshot"}}.
   */
  protected void writeSnapshot(Map<String, Object> snapshot, Writer writer) {

    Map<String, Object> packet = new LinkedHashMap<>();

    Map<String, Object> header = new LinkedHashMap<>();
    for (String name : snapshot.keySet()) {

      Object dataObject = snapshot.get(name);

      if (dataObject instanceof GxQueryError) {

        header.put(name, Collections.singletonMap("type", "error"));
        packet.put(name, Collections.singletonMap("error", dataObject));

      } else {

        header.put(name, Collections.singletonMap("type", "data"));
        packet.put(name, Collections.singletonMap("data", dataObject));

      }

    }

    header.put("type", "snapshot");
    packet.put("header", header);

    jsonService.write(packet, writer);

  }

  /**
   * Shared by writeData and writeError. The same type string names the header's "type" and the
   * body key, e.g. "error" gives {"header":{"time":…,"type":"error"},"error":…}.
   */
  protected void writeObject(Object error, String type, Writer writer) {

    Map<String, Object> packet = new LinkedHashMap<>();

    Map<String, Object> header = new LinkedHashMap<>();
    header.put("time", System.currentTimeMillis());
    header.put("type", type);
    packet.put("header", header);
    packet.put(type, error);

    jsonService.write(packet, writer);

  }

  /**
   * Keeps the log name of the caller's logged activity, or "rest" if the caller has none, so
   * request activity lands in the same log under the request's scope and qualifier.
   */
  private GxProgressMonitor logForRequest(GxScopeId scope, String qualifier, GxProgressMonitor monitor) {
    GxLoggedActivity loggedActivity = monitor.getActivityByClass(GxLoggedActivity.class);
    String logName = loggedActivity != null ? loggedActivity.getLogName() : "rest";
    return monitor.newSubMonitor(new GxLoggedActivity(logName, scope, qualifier));
  }

}

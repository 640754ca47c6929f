/*
 * Joins a log service, a JSON service, a job service, a query service and a REST service the way
 * the REST tests need them, with overrides that record calls instead of storing or running
 * anything. Scheduling gives every job the id "job-1" and adds it to scheduled, cancel adds the id
 * to cancelled, and the echo query's result depends on the failing set and counts down the
 * executed latch. Field initializers run top to bottom, so each service exists before the one that
 * takes it; the constructor then installs TestJsonConfiguration on the shared JSON service. call
 * runs one handler over a string body and returns the text it wrote.
 */
package org.tmatesoft.framework.rest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.framework.job.GxJobActivity;
import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.job.GxJobLockId;
import org.tmatesoft.framework.job.GxJobRecord;
import org.tmatesoft.framework.job.GxJobService;
import org.tmatesoft.framework.job.event.GxJobParentScopeEvent;
import org.tmatesoft.framework.json.GxJsonService;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.query.GxQuery;
import org.tmatesoft.framework.query.GxQueryExecutor;
import org.tmatesoft.framework.query.GxQueryService;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.settings.GxSettingsSet;
import org.tmatesoft.util.event.GxActivityStartedEvent;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * The 002 services joined as the host joins them, with in-memory job storage and an "echo" query
 * whose data is "data-<scope id>", failing for the scope ids in failing.
 */
class GxRestTestRig {

    /**
     * Has the parameter order of the GxRestService handlers, so tests can pass references such as
     * restService::handleQuery.
     */
    interface Handler {
        void handle(Writer writer, Reader reader, GxProgressMonitor monitor);
    }

    /**
     * A concurrent set, since tests change it while the query service's threads read it inside
     * executeQuery.
     */
    final Set<Integer> failing = ConcurrentHashMap.newKeySet();
    /**
     * Count 1: the first echo run opens it, whether it returns or throws; later countDown calls
     * leave it open.
     */
    final CountDownLatch executed = new CountDownLatch(1);
    /**
     * Synchronized lists, so service code can add entries while a test reads them.
     */
    final List<GxJobDescriptor> scheduled = Collections.synchronizedList(new ArrayList<>());
    final List<GxJobId> cancelled = Collections.synchronizedList(new ArrayList<>());

    /**
     * Knows no logs, writes nothing and gives every scope the level "INFO".
     */
    final GxLogService<String> logService = new GxLogService<String>() {
        @NotNull
        @Override
        public Collection<String> getLogNames() {
            return Collections.emptyList();
        }

        @Override
        public void writeLog(@NotNull String logName, @NotNull Writer out) {
        }

        @Override
        protected String computeLogLevel(GxScopeId scope) {
            return "INFO";
        }
    };

    final GxJsonService jsonService = new GxJsonService();

    /**
     * Every job gets the id "job-1"; cancel and schedule only record what they receive,
     * getJobRecord finds no job, locking returns the lock id itself as the lock object, and the
     * job events are ignored.
     */
    final GxJobService jobService = new GxJobService(null, null, logService) {
        @Override
        public void cancel(@NotNull GxJobId jobId) {
            cancelled.add(jobId);
        }

        @Override
        public GxJobRecord getJobRecord(@NotNull GxJobId jobId) {
            return null;
        }

        @NotNull
        @Override
        protected GxJobDescriptor doSchedule(GxJobDescriptor descriptor) {
            // Copies the descriptor with the fixed id, so callers see the id on both the recorded
            // and the returned descriptor.
            GxJobDescriptor withId = GxJobDescriptor.builder(descriptor).setId(GxJobId.of("job-1")).build();
            scheduled.add(withId);
            return withId;
        }

        @NotNull
        @Override
        protected Object doLock(@NotNull GxJobLockId lockId) {
            return lockId;
        }

        @Override
        protected void doUnlock(@NotNull GxJobLockId lockId, @NotNull Object lock) {
        }

        @Override
        protected void onJobStarted(GxJobActivity activity, GxActivityStartedEvent<GxJobActivity> event) {
        }

        @Override
        protected void onJobParentScopeSet(GxJobParentScopeEvent event) {
        }

        {
            // Runs after the GxJobService constructor, so the runner is registered on a fully
            // built service. The runner's argument type, GxSettingsSet, is the same one
            // getJobArgumentsType names for "edit-settings", and run does nothing.
            registerJobRunner("edit-settings", new org.tmatesoft.framework.job.GxJobRunner<GxScopeId, GxSettingsSet>() {
                @Override
                public Class<GxSettingsSet> getArgumentsType() {
                    return GxSettingsSet.class;
                }

                @Override
                public Class<GxScopeId> getScopeType() {
                    return GxScopeId.class;
                }

                @Override
                protected void run(GxScopeId scope, GxSettingsSet arguments, GxProgressMonitor monitor) {
                }
            });
        }
    };

    /**
     * Answers "data-" plus the query's scope id, so REPOSITORY 7 gives "data-7".
     */
    final GxQueryExecutor<GxQuery, String> echo = new GxQueryExecutor<GxQuery, String>(GxQuery.class) {
        @NotNull
        @Override
        protected String executeQuery(@NotNull GxQuery query) {
            try {
                // Scope ids in failing make the query throw an IllegalStateException, which the
                // REST layer turns into a query error.
                if (failing.contains(query.getScope().getId())) {
                    throw new IllegalStateException("failing " + query.getScope());
                }
                return "data-" + query.getScope().getId();
            } finally {
                // In finally so that a failed run opens the latch too; the long poll test waits on
                // exactly such a failed run.
                executed.countDown();
            }
        }
    };

    final GxQueryService queryService = new GxQueryService(() -> true, logService) {
        {
            // Registered as "echo", the same type name getQueryType maps to GxQuery.
            registerExecutor("echo", echo);
        }
    };

    /**
     * getUserId is fixed at 42; the schedule test expects this id on the job instead of the user
     * named in the body.
     */
    final GxRestService restService = new GxRestService(jsonService, jobService, queryService, () -> true, logService) {
        @Override
        protected int getUserId() {
            return 42;
        }
    };

    GxRestTestRig() {
        // Runs after all field initializers; restService holds this same jsonService, so it sees
        // the configuration too.
        jsonService.setConfigurations(Collections.singletonList(new TestJsonConfiguration()));
    }

    /**
     * The handler writes into a StringWriter under a monitor made by the log service for scope
     * UNKNOWN. try-with-resources closes the monitor, which fires its finished event, before the
     * text is returned; for a long poll the method returns only once the poll is released.
     */
    String call(Handler handler, String body) {
        StringWriter writer = new StringWriter();
        try (GxProgressMonitor monitor = logService.createMonitor("rest", GxScopeId.UNKNOWN, "test")) {
            handler.handle(writer, new StringReader(body), monitor);
        }
        return writer.toString();
    }

    /**
     * Parses one packet as a JSON object; a packet that is not an object makes getAsJsonObject
     * throw.
     */
    static JsonObject parse(String packet) {
        return JsonParser.parseString(packet).getAsJsonObject();
    }

    /**
     * Scope names as the host writes them, the "edit-settings" job and the "echo" query.
     */
    static class TestJsonConfiguration extends GxRestJsonConfiguration {

        @Override
        protected Class<? extends Serializable> getJobArgumentsType(String jobName) {
            // Only "edit-settings" has an argument type; any other job name gets null.
            return "edit-settings".equals(jobName) ? GxSettingsSet.class : null;
        }

        @Override
        protected Class<? extends GxQuery> getQueryType(String type) {
            // Only "echo" maps to a query class; any other type, such as "unknown", gets null.
            return "echo".equals(type) ? GxQuery.class : null;
        }

        @Override
        protected String getScopeTypeName(int scopeType) {
            // Writes the scope type characters 'G', 'P' and 'R' as full names and any other type
            // as "UNKNOWN".
            return scopeType == 'G' ? "GLOBAL" : scopeType == 'P' ? "PROJECT" : scopeType == 'R' ? "REPOSITORY" : "UNKNOWN";
        }

        @Override
        protected int getScopeType(@NotNull String scopeName) {
            // Reads a name back by its first character, so "REPOSITORY" gives 'R' and "PROJECT"
            // gives 'P'; an empty name gives GxScopeId.UNKNOWN's type.
            return scopeName.isEmpty() ? GxScopeId.UNKNOWN.getType() : scopeName.charAt(0);
        }
    }
}

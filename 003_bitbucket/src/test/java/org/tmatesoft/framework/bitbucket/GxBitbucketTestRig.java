/*
 * Wires a real job service to test doubles and keeps three shared records of what happened:
 * events, published and scheduled. The constructor first creates the tables, then registers a
 * "test" runner and the cleanup runner, and supplies a lock factory whose locks log each lock and
 * unlock. The scheduler double only stores job configs. scheduleAndRun looks up the stored config
 * and calls runJob directly, so a job runs synchronously on the caller's thread and its events are
 * already in place when the call returns.
 */
package org.tmatesoft.framework.bitbucket;

import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOJobRecord;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOScopeRecord;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOService;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketAppInfo;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketTopicService;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketCleanupJob;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketJobRecord;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketJobService;
import org.tmatesoft.framework.bitbucket.log.GxBitbucketLogService;
import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.job.GxJobRunner;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRecord;
import org.tmatesoft.framework.scope.GxScopeRunnerService;
import org.tmatesoft.framework.scope.GxScopeService;
import org.tmatesoft.util.event.GxProgressMonitor;
import stubs.host.service.HostActiveObjects;
import stubs.host.service.HostClusterService;

/**
 * The Gx job service joined as the plug-in joins it, over the host's entity store on an in-memory
 * database and its cluster of one node, with recording doubles for the scheduler, cluster locks
 * and topics. Repository 7 is in project 3. Job "test" locks "a" twice and "b", then fails when
 * its argument says "fail".
 */
public class GxBitbucketTestRig {

    /**
     * As the tests' expected events show, R7 prints as "R_7" in lock and run events.
     */
    public static final GxScopeId R7 = GxScopeId.of('R', 7);
    public static final GxScopeId P3 = GxScopeId.of('P', 3);

    /**
     * Ordered entries such as "register gx.test:jobs", "lock R_7:a" and "run R_7". The tests
     * compare this list exactly or search it for entries.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only GxBitbucketJobRecord messages are kept, whatever topic they are published on; all other
     * messages are dropped.
     */
    public final List<GxBitbucketJobRecord> published = Collections.synchronizedList(new ArrayList<>());
    /**
     * Scheduled job configs, keyed by scheduler job id in insertion order; scheduleAndRun reads
     * its config from here.
     */
    public final Map<JobId, JobConfig> scheduled = new LinkedHashMap<>();

    public final HostActiveObjects ao = new HostActiveObjects("gx.test");

    final HostClusterService clusterService = new HostClusterService();

    /**
     * A minimal plug-in whose key is "gx.test"; its plug-in information is null.
     */
    final Plugin plugin = new Plugin() {
        @Override
        public String getKey() {
            return "gx.test";
        }

        @Override
        public String getName() {
            return "Gx test";
        }

        @Override
        public PluginInformation getPluginInformation() {
            return null;
        }
    };

    /**
     * computeVersion is overridden with a fixed "1.0".
     */
    public final GxBitbucketAppInfo appInfo = new GxBitbucketAppInfo(clusterService, () -> plugin) {
        @Override
        protected String computeVersion() {
            return "1.0";
        }
    };

    /**
     * Every 'R' scope has parent P3 and every other scope has UNKNOWN. getScopeObject casts the
     * scope id itself to the requested type, so it works only when GxScopeId is requested. Record
     * lookups find nothing, and state updates are ignored.
     */
    public final GxScopeService scopeService = new GxScopeService() {
        @NotNull
        @Override
        public GxScopeId getParentScope(@NotNull GxScopeId scope) {
            return scope.getType() == 'R' ? P3 : GxScopeId.UNKNOWN;
        }

        @Override
        public GxScopeRecord getScopeRecord(@NotNull GxScopeId scope) {
            return null;
        }

        @Override
        public <T> T getScopeObject(@NotNull GxScopeId scope, @NotNull Class<T> type) {
            return type.cast(scope);
        }

        @Override
        public Stream<GxScopeRecord> scopesRecords(@NotNull Predicate<GxScopeRecord> filter) {
            return Stream.empty();
        }

        @Override
        public <E extends Enum<E>> void updateScopeState(@NotNull GxScopeId scope, E state) {
        }
    };

    /**
     * Applies the action at once on the calling thread to the object from scopeService; for the
     * test runner that object is the GxScopeId itself.
     */
    public final GxScopeRunnerService scopeRunnerService = new GxScopeRunnerService() {
        @Override
        public <T, R> R runForScope(@NotNull GxScopeId scope, @NotNull Class<T> type, @NotNull Function<T, R> action) {
            return action.apply(scopeService.getScopeObject(scope, type));
        }
    };

    /**
     * Every getTopic call returns a new topic that feeds published. subscribe returns a null id
     * and never calls the listener, so no published message is delivered back.
     */
    public final GxBitbucketTopicService topicService = new GxBitbucketTopicService(appInfo, new com.atlassian.bitbucket.topic.TopicService() {
        @Override
        public <T extends Serializable> Topic<T> getTopic(String name, com.atlassian.bitbucket.topic.TopicSettings<T> settings) {
            return new Topic<T>() {
                @Override
                public void publish(T message) {
                    if (message instanceof GxBitbucketJobRecord) {
                        published.add((GxBitbucketJobRecord) message);
                    }
                }

                @Override
                public String subscribe(TopicListener<T> listener) {
                    return null;
                }

                @Override
                public void unsubscribe(String id) {
                }
            };
        }
    });

    /**
     * Runner registration is recorded as a "register <key>" event. scheduleJob only stores the
     * config and never runs it, unscheduling and unregistering do nothing, and no existing jobs
     * are ever reported.
     */
    final SchedulerService schedulerService = new SchedulerService() {
        @Override
        public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
            events.add("register " + key);
        }

        @Override
        public void unregisterJobRunner(JobRunnerKey key) {
        }

        @Override
        public void scheduleJob(JobId jobId, JobConfig config) {
            scheduled.put(jobId, config);
        }

        @Override
        public void unscheduleJob(JobId jobId) {
        }

        @Override
        public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
            return Collections.emptyList();
        }
    };

    /**
     * Shares the rig's entity store and cluster service with the job service and the cleanup job.
     */
    public final GxBitbucketAOService aoService = new GxBitbucketAOService(ao, clusterService);
    /**
     * Not started, and without settings: its monitors set the thread's log context, and every
     * scope logs at INFO.
     */
    public final GxBitbucketLogService logService = new GxBitbucketLogService(appInfo, topicService, null, aoService, null);
    public final GxBitbucketJobService jobService;

    public GxBitbucketTestRig() {
        // The job and scope tables must exist before any service writes a record.
        ao.migrate(GxBitbucketAOJobRecord.class, GxBitbucketAOScopeRecord.class);
        Map<String, GxJobRunner<?, ?>> runners = new HashMap<>();
        // Locks "a", then "b", then "a" again; the repeat checks that the job service hands out
        // each lock only once. The run event is recorded before the "fail" check, so a failing job
        // still records "run".
        runners.put("test", new GxJobRunner<GxScopeId, String>() {
            @Override
            public Class<String> getArgumentsType() {
                return String.class;
            }

            @Override
            public Class<GxScopeId> getScopeType() {
                return GxScopeId.class;
            }

            @Override
            protected void run(GxScopeId scope, String arguments, GxProgressMonitor monitor) {
                lock("a", monitor);
                lock("b", monitor);
                lock("a", monitor);
                events.add("run " + scope);
                if ("fail".equals(arguments)) {
                    throw new IllegalStateException("failed on purpose");
                }
            }
        });
        // The cleanup job gets null as its second constructor argument, and the startup-failure
        // test depends on this.
        runners.put("cleanup", new GxBitbucketCleanupJob(aoService, null, clusterService));
        // Each requested name gets a new ReentrantLock that records "lock <name>" before locking
        // and "unlock <name>" before unlocking. The tests show names such as "R_7:a" and
        // "GLB:cleanup".
        jobService = new GxBitbucketJobService(aoService, scopeService, scopeRunnerService, logService, runners, appInfo, topicService,
                name -> new java.util.concurrent.locks.ReentrantLock() {
                    @Override
                    public void lock() {
                        events.add("lock " + name);
                        super.lock();
                    }

                    @Override
                    public void unlock() {
                        events.add("unlock " + name);
                        super.unlock();
                    }
                }, schedulerService);
    }

    /**
     * Schedules the job and runs it as the scheduler would.
     */
    public JobRunnerResponse scheduleAndRun(GxJobDescriptor descriptor, boolean cancellationRequested) {
        // schedule returns the descriptor with its assigned id. The double stored the config under
        // that id's string, so the lookup converts the id the same way.
        GxJobDescriptor withId = jobService.schedule(descriptor);
        JobConfig config = scheduled.get(JobId.of(withId.getId().toString()));
        // The request carries only the stored config and the given cancellation flag, and the job
        // runs before this call returns.
        return jobService.runJob(new JobRunnerRequest() {
            @Override
            public JobConfig getJobConfig() {
                return config;
            }

            @Override
            public boolean isCancellationRequested() {
                return cancellationRequested;
            }
        });
    }
}

/*
 * Bitbucket-side job service that stores job state through the AO service, runs jobs through the
 * Atlassian scheduler and publishes changed records to the jobs topic. doSchedule gives a
 * descriptor a random id, creates its record and schedules a run-once cluster job carrying the
 * descriptor; runJob unpacks it and hands it to call. The lifecycle hooks update the stored record
 * and publish it when the descriptor is tracked; completion always publishes. When a runner named
 * cleanup exists, a cleanup runs once at start and then every ten minutes, and repository move and
 * delete events schedule targeted cleanup runs.
 */
package org.tmatesoft.framework.bitbucket.job;

import com.atlassian.bitbucket.concurrent.LockService;
import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryModifiedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOService;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketAppInfo;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketTopicService;
import org.tmatesoft.framework.job.GxJobActivity;
import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.job.GxJobLockId;
import org.tmatesoft.framework.job.GxJobLockType;
import org.tmatesoft.framework.job.GxJobRecord;
import org.tmatesoft.framework.job.GxJobRunner;
import org.tmatesoft.framework.job.GxJobService;
import org.tmatesoft.framework.job.event.GxJobMessageEvent;
import org.tmatesoft.framework.job.event.GxJobParentScopeEvent;
import org.tmatesoft.framework.job.event.GxJobProgressEvent;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRunnerService;
import org.tmatesoft.framework.scope.GxScopeService;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.util.event.Canceller;
import org.tmatesoft.util.event.GxActivityFailedEvent;
import org.tmatesoft.util.event.GxActivityFinishedEvent;
import org.tmatesoft.util.event.GxActivityStartedEvent;
import org.tmatesoft.util.event.GxProgressMonitor;

@Component
public class GxBitbucketJobService extends GxJobService implements JobRunner {
    public static final String CLEANUP_JOB_NAME = "cleanup";
    /**
     * 10 * 60 * 1000 = 600000 milliseconds, ten minutes.
     */
    private static final long CLEANUP_JOB_INTERVAL = 10 * 60 * 1000;

    private final JobRunnerKey jobRunnerKey;
    private final JobRunnerKey cleanupRunnerKey;
    private final GxBitbucketAOService aoService;
    private final GxBitbucketTopicService topicService;
    private final LockService lockService;
    private final SchedulerService schedulerService;

    @Autowired
    public GxBitbucketJobService(GxBitbucketAOService aoService, GxScopeService scopeService, GxScopeRunnerService scopeRunnerService, GxLogService<?> logService, Map<String, GxJobRunner<?, ?>> runners, GxBitbucketAppInfo appInfo, GxBitbucketTopicService topicService, @ComponentImport LockService lockService, @ComponentImport SchedulerService schedulerService) {
        super(scopeService, scopeRunnerService, logService);
        this.aoService = aoService;
        this.topicService = topicService;
        this.lockService = lockService;
        this.schedulerService = schedulerService;
        // Both scheduler keys are the app's qualified name plus a suffix, so ad-hoc jobs and the
        // periodic cleanup reach different callbacks.
        this.jobRunnerKey = JobRunnerKey.of(appInfo.getQualifiedName() + ":jobs");
        this.cleanupRunnerKey = JobRunnerKey.of(appInfo.getQualifiedName() + ":cleanup");
        // Spring fills this map keyed by bean name, so the component named "cleanup" is what makes
        // hasJobRunner(CLEANUP_JOB_NAME) true.
        for (String name : runners.keySet()) {
            registerJobRunner(name, runners.get(name));
        }
    }

    @Nullable
    public GxJobRecord getJobRecord(@NotNull GxJobId jobId) {
        return aoService.findJobRecord(jobId);
    }

    @Override
    public void start() {
        super.start();
        // Without a cleanup runner none of the cleanup scheduling happens; stop repeats this check
        // before unregistering.
        if (hasJobRunner(CLEANUP_JOB_NAME)) {
            GxJobDescriptor cleanupJob = GxJobDescriptor.builder()
                    .setName(CLEANUP_JOB_NAME)
                    .setScope(GxScopeId.GLOBAL)
                    .build();
            // Runs the cleanup once at start; the periodic schedule's first run comes one interval
            // later. Its failure is logged, so the job runners are registered all the same.
            try (GxProgressMonitor monitor = createMonitor(cleanupJob)) {
                call(cleanupJob, monitor);
            } catch (Throwable th) {
                log.error("startup cleanup failed", th);
            }
            schedulerService.registerJobRunner(cleanupRunnerKey, this::runCleanup);
            // First run at now + 600000 ms, then every 600000 ms after that.
            Schedule cleanupSchedule = Schedule.forInterval(CLEANUP_JOB_INTERVAL, new Date(System.currentTimeMillis() + CLEANUP_JOB_INTERVAL));
            try {
                // The job id is derived from the fixed runner key, so each start schedules under
                // the same id; RUN_ONCE_PER_CLUSTER lets one node run each firing.
                schedulerService.scheduleJob(JobId.of(cleanupRunnerKey.toString()), JobConfig.forJobRunnerKey(cleanupRunnerKey)
                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                        .withSchedule(cleanupSchedule));
            } catch (Throwable th) {
                // Unlike the startup run, a scheduling failure is rethrown as GxException and ends
                // start before jobRunnerKey is registered.
                throw new GxException(th, th.getMessage());
            }
        }
        schedulerService.registerJobRunner(jobRunnerKey, this);
    }

    @Override
    public void stop() {
        if (hasJobRunner(CLEANUP_JOB_NAME)) {
            schedulerService.unregisterJobRunner(cleanupRunnerKey);
        }
        schedulerService.unregisterJobRunner(jobRunnerKey);
        super.stop();
    }

    @NotNull
    protected GxJobDescriptor doSchedule(GxJobDescriptor descriptor) {
        // Each scheduled job gets a fresh random id, which later names both its stored record and
        // its scheduler job.
        GxJobId jobId = GxJobId.random();
        descriptor = GxJobDescriptor.builder(descriptor)
                .setId(jobId)
                .build();

        Map<String, Serializable> parameters = new HashMap<>();
        // The descriptor travels as a scheduler parameter, so it must be Serializable; runJob
        // reads it back under the same "descriptor" key.
        parameters.put("descriptor", descriptor);

        try {
            // The record is created, and published if tracked, before the scheduler job exists, so
            // no run can start ahead of its record.
            onJobScheduled(descriptor);
            // A run-once schedule with no date, which the scheduler runs as soon as it can.
            Schedule schedule = Schedule.runOnce(null);
            schedulerService.scheduleJob(toJobId(jobId), JobConfig.forJobRunnerKey(jobRunnerKey)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withSchedule(schedule)
                    .withParameters(parameters));
            return descriptor;
        } catch (Throwable th) {
            throw new GxException(th, th.getMessage());
        }
    }

    @NotNull
    protected Object doLock(@NotNull GxJobLockId lockId) {
        // The lock name is the scope's string form, a colon, then the lock name; unlock rebuilds
        // it the same way for its log line.
        String lockName = lockId.getScope().toString() + ':' + lockId.getName();
        Object lockObject;
        // Only CLUSTER locks block, through the cluster-wide lock service; other types take no
        // lock here and return an empty string as their token.
        if (lockId.getType() == GxJobLockType.CLUSTER) {
            Lock lock = lockService.getLock(lockName);
            lock.lock();

            lockObject = lock;
        } else {
            lockObject = "";
        }
        log.info("locked: {} ({})", lockName, lockId.getType());
        return lockObject;
    }

    protected void doUnlock(@NotNull GxJobLockId lockId, @NotNull Object lock) {
        // Only a Lock token needs releasing; the string token of a non-cluster lock is ignored.
        if (lock instanceof Lock) {
            ((Lock) lock).unlock();
        }
        String lockName = lockId.getScope().toString() + ':' + lockId.getName();
        log.info("unlocked: {} ({})", lockName, lockId.getType());
    }

    public void cancel(@NotNull GxJobId jobId) {
        // Marks the stored record cancelling and publishes it when one comes back; unscheduling
        // sits in finally so it runs even if marking throws.
        try {
            GxBitbucketJobRecord record = aoService.markJobCancelling(jobId);
            if (record != null) {
                topicService.getJobsTopic().publish(record);
            }
        } finally {
            schedulerService.unscheduleJob(toJobId(jobId));
        }
    }

    /**
     * Scheduler callback for the periodic cleanup; it builds the same global descriptor as start,
     * with no arguments set. With no catch here, an exception from call leaves this method instead
     * of becoming a failed response.
     */
    public JobRunnerResponse runCleanup(JobRunnerRequest request) {
        GxJobDescriptor cleanupJob = GxJobDescriptor.builder()
                .setName(CLEANUP_JOB_NAME)
                .setScope(GxScopeId.GLOBAL)
                .build();
        try (GxProgressMonitor monitor = createMonitor(cleanupJob)) {
            call(cleanupJob, monitor);
        }
        return JobRunnerResponse.success();
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // Reads back the descriptor doSchedule stored under "descriptor".
        Map<String, Serializable> parameters = request.getJobConfig().getParameters();
        GxJobDescriptor descriptor = (GxJobDescriptor) parameters.get("descriptor");
        try (GxProgressMonitor monitor = createMonitor(descriptor)) {
            // Adds a listener whose @Canceller method throws GxException once the scheduler
            // request reports cancellation.
            monitor.addListener(new Object() {
                @Canceller
                public void checkCancelled() {
                    if (request.isCancellationRequested()) {
                        throw new GxException("job cancelled");
                    }
                }
            });
            call(descriptor, monitor);
        } catch (Throwable th) {
            // Any failure, including that cancellation exception, is returned as a failed response
            // instead of propagating.
            return JobRunnerResponse.failed(th);
        }
        return JobRunnerResponse.success();
    }

    /**
     * This and the hooks below write the change through the AO service and publish the returned
     * record only when one came back and the descriptor is tracked.
     */
    protected void onJobMessage(GxJobMessageEvent event) {
        GxBitbucketJobRecord record = aoService.setJobMessage(event.getDescriptor().getId(), event.getMessage());
        if (record != null && event.getDescriptor().isTracked()) {
            topicService.getJobsTopic().publish(record);
        }
    }

    protected void onJobProgress(GxJobProgressEvent event) {
        GxBitbucketJobRecord record = aoService.setJobProgress(event.getDescriptor().getId(), event.getProgress());
        if (record != null && event.getDescriptor().isTracked()) {
            topicService.getJobsTopic().publish(record);
        }
    }

    protected void onJobScheduled(GxJobDescriptor descriptor) {
        GxBitbucketJobRecord record = aoService.createJobRecord(descriptor);
        if (record != null && descriptor.isTracked()) {
            topicService.getJobsTopic().publish(record);
        }
    }

    protected void onJobStarted(GxJobActivity activity, GxActivityStartedEvent<GxJobActivity> event) {
        log.trace("job activity started: {}", activity.getDisplayName());
        GxBitbucketJobRecord record = aoService.markJobStarted(activity.getDescriptor().getId());
        if (record != null && activity.getDescriptor().isTracked()) {
            topicService.getJobsTopic().publish(record);
        }
    }

    protected void onJobParentScopeSet(GxJobParentScopeEvent event) {
        GxBitbucketJobRecord record = aoService.setJobParentScope(event.getDescriptor().getId(), event.getParentScope());
        if (record != null && event.getDescriptor().isTracked()) {
            topicService.getJobsTopic().publish(record);
        }
    }

    @Override
    protected void onJobFinished(GxJobActivity activity, GxActivityFinishedEvent<GxJobActivity> event) {
        // Base-class handling runs before the stored record is updated.
        super.onJobFinished(activity, event);
        GxJobDescriptor descriptor = activity.getDescriptor();

        // A failed event contributes its error, any other finish passes null; the completed record
        // is published whether or not the descriptor is tracked.
        GxBitbucketJobRecord record = aoService.markJobCompleted(descriptor.getId(), event instanceof GxActivityFailedEvent ? ((GxActivityFailedEvent) event).getError() : null);
        log.trace("job marked completed");
        if (record != null) {
            log.trace("publishing completed job record to the jobs topic");
            topicService.getJobsTopic().publish(record);
        } else {
            log.trace("no job record to publish");
        }
    }

    @EventListener
    public void onRepositoryModified(RepositoryModifiedEvent event) {
        // Only moves schedule anything; other repository modifications are ignored.
        if (event.isMoved()) {
            // scope type 'R' is a repository, 'P' is a project
            GxScopeId repositoryScope = GxScopeId.of('R', event.getRepository().getId());
            GxScopeId parentScope = GxScopeId.of('P', event.getRepository().getProject().getId());

            // Routed through the global cleanup job, so the AO update runs under the same cleanup
            // lock as the periodic check.
            GxJobDescriptor clean = GxJobDescriptor.builder()
                    .setName(CLEANUP_JOB_NAME)
                    .setScope(GxScopeId.GLOBAL)
                    .setArguments(GxBitbucketCleanupAction.scopeMoved(repositoryScope, parentScope))
                    .build();
            schedule(clean);
        }
    }

    @EventListener
    public void onRepositoryDeleted(RepositoryDeletedEvent event) {
        // The deleted repository's scope id is built the same way as in the move handler.
        GxScopeId repositoryScope = GxScopeId.of('R', event.getRepository().getId());

        GxJobDescriptor clean = GxJobDescriptor.builder()
                .setName(CLEANUP_JOB_NAME)
                .setScope(GxScopeId.GLOBAL)
                .setArguments(GxBitbucketCleanupAction.scopeDeleted(repositoryScope))
                .build();
        schedule(clean);
    }

    /**
     * Scheduler job ids are the GxJobId's string form, which keeps doSchedule and cancel pointing
     * at the same scheduler job.
     */
    private static JobId toJobId(GxJobId jobId) {
        return JobId.of(jobId.toString());
    }
}

package org.tmatesoft.framework.job;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.framework.job.event.GxJobParentScopeEvent;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.scope.GxScopeRunnerService;
import org.tmatesoft.framework.scope.GxScopeService;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.util.event.GxActivityFailedEvent;
import org.tmatesoft.util.event.GxActivityFinishedEvent;
import org.tmatesoft.util.event.GxActivityStartedEvent;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * Schedules jobs and runs them. Subclasses store, schedule and lock; this base keeps the runners
 * by job name and runs a job on the calling thread, reporting its start, parent scope and finish,
 * and releasing its locks when it ends.
 */
public abstract class GxJobService {

    protected static final Logger log = LoggerFactory.getLogger(GxJobService.class);

    private final GxScopeService scopeService;
    private final GxScopeRunnerService scopeRunnerService;
    private final GxLogService<?> logService;
    private final Map<String, GxJobRunner<?, ?>> runners;

    protected GxJobService(GxScopeService scopeService, GxScopeRunnerService scopeRunnerService, GxLogService<?> logService) {
        this.scopeService = scopeService;
        this.scopeRunnerService = scopeRunnerService;
        this.logService = logService;
        this.runners = new ConcurrentHashMap<>();
    }

    public void start() {
    }

    public void stop() {
    }

    protected void registerJobRunner(@NotNull String name, @NotNull GxJobRunner<?, ?> runner) {
        runners.put(name, runner);
    }

    protected boolean hasJobRunner(@Nullable String name) {
        return name != null && runners.containsKey(name);
    }

    /**
     * Returns the descriptor as scheduled, with its new id.
     */
    @NotNull
    public GxJobDescriptor schedule(@NotNull GxJobDescriptor descriptor) {
        return doSchedule(descriptor);
    }

    public abstract void cancel(@NotNull GxJobId jobId);

    @Nullable
    public abstract GxJobRecord getJobRecord(@NotNull GxJobId jobId);

    @NotNull
    protected abstract GxJobDescriptor doSchedule(GxJobDescriptor descriptor);

    @NotNull
    protected abstract Object doLock(@NotNull GxJobLockId lockId);

    protected abstract void doUnlock(@NotNull GxJobLockId lockId, @NotNull Object lock);

    protected abstract void onJobStarted(GxJobActivity activity, GxActivityStartedEvent<GxJobActivity> event);

    protected abstract void onJobParentScopeSet(GxJobParentScopeEvent event);

    /**
     * Releases the job's locks. Subclasses call this first.
     */
    protected void onJobFinished(GxJobActivity activity, GxActivityFinishedEvent<GxJobActivity> event) {
        activity.unlockAll();
    }

    /**
     * A root monitor logging to "jobs" in the job's scope.
     */
    @NotNull
    protected GxProgressMonitor createMonitor(@NotNull GxJobDescriptor descriptor) {
        return logService.createMonitor("jobs", descriptor.getScope(), descriptor.toString());
    }

    /**
     * Runs the job now, on this thread, and rethrows its error. The finish is reported and the
     * locks released whatever happens after the job's activity is opened.
     */
    protected void call(@NotNull GxJobDescriptor descriptor, @NotNull GxProgressMonitor monitor) {
        GxJobActivity activity = new GxJobActivity(this, descriptor);
        GxProgressMonitor jobMonitor = monitor.newSubMonitor(activity);
        Throwable error = null;
        try {
            onJobStarted(activity, new GxActivityStartedEvent<>(activity));
            onJobParentScopeSet(new GxJobParentScopeEvent(descriptor, scopeService.getParentScope(descriptor.getScope())));

            GxJobRunner<?, ?> runner = runners.get(descriptor.getName());
            if (runner == null) {
                throw new GxException("unknown job '%s'", descriptor.getName());
            }
            jobMonitor.checkCancelled();
            run(runner, descriptor, jobMonitor);
        } catch (Throwable th) {
            error = th;
            throw th;
        } finally {
            try {
                onJobFinished(activity, error == null ? new GxActivityFinishedEvent<>(activity) : new GxActivityFailedEvent<>(activity, error));
            } finally {
                jobMonitor.close();
            }
        }
    }

    private <S, A extends Serializable> void run(GxJobRunner<S, A> runner, GxJobDescriptor descriptor, GxProgressMonitor monitor) {
        Serializable arguments = descriptor.getArguments();
        A typedArguments = arguments == null ? runner.getDefaultArguments() : runner.getArgumentsType().cast(arguments);
        scopeRunnerService.runForScope(descriptor.getScope(), runner.getScopeType(), scope -> {
            runner.run(scope, typedArguments, monitor);
            return null;
        });
    }
}

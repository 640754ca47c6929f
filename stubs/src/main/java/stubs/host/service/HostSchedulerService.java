// Stands in for the Bitbucket host's SchedulerService: runs scheduled jobs with their registered runners.
package stubs.host.service;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Keeps the jobs by id and starts each at its time in a worker thread of its own, with the runner
 * registered under the job's runner key at that time (a job whose runner is missing is skipped).
 * A job run once is forgotten after its run; an interval job runs again one interval after the
 * time it was due. The host is one node, so both run modes run here. Unscheduling a running job
 * requests its cancellation.
 */
public class HostSchedulerService implements SchedulerService, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(HostSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledJob> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(threads("scheduler-timer"));
    private final ExecutorService workers = Executors.newCachedThreadPool(threads("scheduler-worker"));

    @Override
    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException {
        if (timer.isShutdown()) {
            throw new SchedulerServiceException("scheduler is stopped");
        }
        ScheduledJob job = new ScheduledJob(jobId, config);
        ScheduledJob replaced = jobs.put(jobId, job);
        if (replaced != null) {
            replaced.cancel();
        }
        Date firstRunTime = config.getSchedule().getFirstRunTime();
        job.arm(firstRunTime == null ? System.currentTimeMillis() : firstRunTime.getTime());
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        ScheduledJob job = jobs.remove(jobId);
        if (job != null) {
            job.cancel();
        }
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
        return jobs.values().stream()
                .filter(job -> job.config.getJobRunnerKey().equals(key))
                .collect(Collectors.toList());
    }

    /**
     * Stops running jobs: pending runs are dropped, running ones are asked to cancel.
     */
    @Override
    public void close() {
        timer.shutdownNow();
        jobs.values().forEach(ScheduledJob::cancel);
        jobs.clear();
        workers.shutdown();
    }

    /** Daemon threads named {@code <name>-1}, {@code <name>-2}, ... (the topics' too). */
    static java.util.concurrent.ThreadFactory threads(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private class ScheduledJob implements JobDetails, JobRunnerRequest {

        private final JobId jobId;
        private final JobConfig config;
        private volatile boolean cancelled;
        private volatile Date nextRunTime;
        private ScheduledFuture<?> future;

        ScheduledJob(JobId jobId, JobConfig config) {
            this.jobId = jobId;
            this.config = config;
        }

        synchronized void arm(long time) {
            if (cancelled) {
                return;
            }
            nextRunTime = new Date(time);
            future = timer.schedule(() -> workers.execute(() -> run(time)),
                    Math.max(0L, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }

        synchronized void cancel() {
            cancelled = true;
            nextRunTime = null;
            if (future != null) {
                future.cancel(false);
            }
        }

        private void run(long dueTime) {
            if (cancelled) {
                return;
            }
            long interval = config.getSchedule().getIntervalInMillis();
            nextRunTime = interval > 0 ? new Date(nextTime(dueTime, interval)) : null;
            JobRunner runner = runners.get(config.getJobRunnerKey());
            if (runner == null) {
                LOG.warn("job {} skipped: no runner registered for {}", jobId, config.getJobRunnerKey());
            } else {
                try {
                    JobRunnerResponse response = runner.runJob(this);
                    if (response != null && !response.isSuccess()) {
                        LOG.warn("job {} failed", jobId, response.getCause());
                    }
                } catch (Throwable th) {
                    LOG.error("job {} failed", jobId, th);
                }
            }
            if (interval > 0) {
                arm(nextTime(dueTime, interval));
            } else {
                jobs.remove(jobId, this);
            }
        }

        /** The first time after the due one, one or more intervals later, that is not past. */
        private long nextTime(long dueTime, long interval) {
            long next = dueTime + interval;
            long now = System.currentTimeMillis();
            return next < now ? next + ((now - next) / interval + 1) * interval : next;
        }

        @Nullable
        @Override
        public Date getNextRunTime() {
            Date time = nextRunTime;
            return time == null ? null : new Date(time.getTime());
        }

        @Override
        public JobConfig getJobConfig() {
            return config;
        }

        @Override
        public boolean isCancellationRequested() {
            return cancelled;
        }
    }
}

/*
 * Runs an app's scheduled jobs inside Bitbucket by tying the framework job executor to the host
 * scheduler, license checks and host events. The constructor builds the executor, the JSON codec
 * and every job key from the app's qualified name. start() loads root settings, registers two job
 * runners, starts the message dispatcher and starts the executor only when the license is valid. A
 * recurring local license check then starts or stops the executor when validity flips, and a
 * static flag holds the last state seen. Repository and project change events become one-off
 * cluster jobs whose runner reports a meta-data change for that scope to the dispatcher.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

import com.atlassian.bitbucket.event.project.ProjectAvatarUpdatedEvent;
import com.atlassian.bitbucket.event.project.ProjectModifiedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryModifiedEvent;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.event.api.EventListener;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.event.Level;
import org.tmatesoft.framework.bitbucket.data.FwBitbucketDataProvider;
import org.tmatesoft.framework.bitbucket.job.FwBitbucketJobFactory;
import org.tmatesoft.framework.bitbucket.json.FwBitbucketJsonCodec;
import org.tmatesoft.framework.scheduler.FwJobExecutor;
import org.tmatesoft.framework.scheduler.FwJobExecutorSettings;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.FwTypeBinder;
import org.tmatesoft.framework.scheduler.IFwDataProvider;
import org.tmatesoft.framework.scheduler.IFwLoggerFactory;
import org.tmatesoft.framework.scheduler.IFwScheduleTimeoutHandler;
import org.tmatesoft.framework.scheduler.IFwSchedulerApp;
import org.tmatesoft.framework.scheduler.data.FwCommonDataKeys;
import org.tmatesoft.framework.scheduler.data.FwCommonScopeState;
import org.tmatesoft.framework.scheduler.data.FwData;
import org.tmatesoft.framework.scheduler.data.FwScopeData;
import org.tmatesoft.framework.scheduler.json.FwJsonCodec;
import org.tmatesoft.framework.scheduler.message.FwScopeChangedMessage;

public abstract class FwBitbucketSchedulerApp implements IFwSchedulerApp<FwData> {

    /**
     * Suffixes appended to the app's qualified name, so each app gets its own runner keys and
     * license job id in the shared host scheduler.
     */
    private static final String JOB_RUNNER_KEY = ".licenseCheckRunner";
    private static final String SCOPE_CHANGED_RUNNER_KEY = ".scopeChangedRunner";
    private static final String JOB_ID_KEY = ".licenseCheckJob";
    /**
     * System property that, when set to true, lets a host testing license count as valid.
     */
    private static final String CONSIDER_TESTING_LICENSE_PROPERTY = "considerTestingLicense";

    private final FwJobExecutor<FwData> jobExecutor;
    private final FwBitbucketScheduleMessageDispatcher messageDispatcher;
    private final FwBitbucketLoggerFactory loggerFactory;
    private final FwJsonCodec<FwData> jsonCodec;
    private final FwBitbucketTypeBinder typeBinder;

    private final SchedulerService schedulerService;
    private final PluginLicenseManager pluginLicenseManager;
    private final LicenseService licenseService;
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final FwBitbucketDataProvider dataProvider;
    private final JobRunnerKey licenseCheckJobRunnerKey;
    private final JobRunnerKey scopeChangedRunnerKey;
    private final JobId licenseCheckJobId;
    private final String repositoryChangedJobPrefix;
    private final String projectChangedJobPrefix;

    /**
     * Last license validity seen by start() or the license check runner; being static, it is
     * shared by every instance of this class.
     */
    private static AtomicBoolean isLicenseValid = new AtomicBoolean(false);

    protected FwBitbucketSchedulerApp(SchedulerService schedulerService,
                                      PluginLicenseManager pluginLicenseManager,
                                      LicenseService licenseService,
                                      PluginLicenseEventRegistry pluginLicenseEventRegistry,
                                      FwBitbucketScheduleStorage storage,
                                      FwBitbucketScheduleMessageDispatcher messageDispatcher,
                                      FwBitbucketTypeBinder typeBinder,
                                      FwBitbucketJobFactory jobFactory,
                                      FwBitbucketDataProvider dataProvider,
                                      IFwBitbucketAppInfo appInfo,
                                      FwBitbucketLoggerFactory loggerFactory) {
        this.schedulerService = schedulerService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseService = licenseService;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.dataProvider = dataProvider;
        this.typeBinder = typeBinder;
        this.loggerFactory = loggerFactory;
        this.messageDispatcher = messageDispatcher;
        // The default settings given here are replaced in start() by settings built from the
        // persisted root data.
        jobExecutor = new FwJobExecutor<>(storage,
                messageDispatcher,
                jobFactory,
                dataProvider,
                IFwScheduleTimeoutHandler.NONE,
                loggerFactory,
                FwCommonScopeState.NO_LICENSE,
                FwJobExecutorSettings.builder().build(),
                appInfo.getNodeId());
        this.jsonCodec = new FwJsonCodec<>(typeBinder, new FwBitbucketJsonCodec());
        this.licenseCheckJobRunnerKey = JobRunnerKey.of(appInfo.getQualifiedName() + JOB_RUNNER_KEY);
        this.scopeChangedRunnerKey = JobRunnerKey.of(appInfo.getQualifiedName() + SCOPE_CHANGED_RUNNER_KEY);
        this.licenseCheckJobId = JobId.of(appInfo.getQualifiedName() + JOB_ID_KEY);
        // Per-object job ids are prefix, dot and object id, e.g. "<qualified
        // name>.repositoryChanged.42" for repository 42, so repeated events for one object reuse
        // one job id.
        this.repositoryChangedJobPrefix = appInfo.getQualifiedName() + ".repositoryChanged";
        this.projectChangedJobPrefix = appInfo.getQualifiedName() + ".projectChanged";
    }

    @Override
    public FwJsonCodec<FwData> getJsonCodec() {
        // Provide an instance of JSON codec bound to the current app
        return this.jsonCodec;
    }

    @Override
    public FwTypeBinder getTypeBinder() {
        // Provide an instance of application type binder
        return this.typeBinder;
    }

    @Override
    public FwJobExecutor<FwData> getJobExecutor() {
        // Provide an instance of job executor bound to the current app
        return this.jobExecutor;
    }

    @Override
    public IFwDataProvider<FwData> getDataProvider() {
        // Provide an instance of data provider bound to the current app
        return this.dataProvider;
    }

    @Override
    public IFwLoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    /**
     * Initializes the scheduler: applies persisted settings, registers job runners and starts the job executor
     * when the license is valid.
     */
    @Override
    public void start() {
        // This is good place to initialize job executor with persisted settings
        FwScopeData<FwData> rootData = getDataProvider().loadData(FwBitbucketScope.ROOT);
        // Settings are applied before the executor can be started below, so it starts with the
        // persisted log level.
        jobExecutor.setSettings(buildJobExecutorSettings(rootData, FwJobExecutorSettings.builder()).build());
        // Both runners are registered before any job keyed to them is scheduled, including the
        // license check scheduled at the end of this method.
        schedulerService.registerJobRunner(licenseCheckJobRunnerKey, new LicenseCheckJobRunner());
        schedulerService.registerJobRunner(scopeChangedRunnerKey, new ScopeChangeJobRunner());
        // Registers this object with the plugin license event registry; stop() removes it first.
        pluginLicenseEventRegistry.register(this);
        messageDispatcher.start();
        // The flag is set together with the start, so the first license check sees no transition
        // and does not start the executor a second time.
        if (isLicenseValid()) {
            isLicenseValid.set(true);
            jobExecutor.start();
        }

        // The first recurring check runs about 3 seconds from now, then every 10 seconds.
        scheduleLicenseCheckJob(new Date(System.currentTimeMillis() + 3_000));
    }

    /**
     * Stops the scheduler: unregisters job runners and listeners, stops the job executor and then the message
     * dispatcher.
     */
    @Override
    public Future<Void> stop() {
        pluginLicenseEventRegistry.unregister(this);
        // Unscheduling the license check before stopping the executor keeps the check runner from
        // starting it again during shutdown.
        schedulerService.unscheduleJob(licenseCheckJobId);
        schedulerService.unregisterJobRunner(licenseCheckJobRunnerKey);
        schedulerService.unregisterJobRunner(scopeChangedRunnerKey);
        // The dispatcher is stopped only once the executor's stop has completed, not at the moment
        // stop() returns.
        return jobExecutor.stop(FwCommonScopeState.SHUTDOWN).thenRun(messageDispatcher::stop);
    }

    /**
     * Hook for subclasses to add settings read from root data; the base sets only the log level,
     * and overrides should keep building on the given builder.
     */
    protected FwJobExecutorSettings.Builder buildJobExecutorSettings(FwScopeData<FwData> data, FwJobExecutorSettings.Builder builder) {
        return builder
                .setLogLevel(data.getData().get(FwCommonDataKeys.LOG_LEVEL));
    }

    @EventListener
    public void handleLicenseEvent(PluginLicenseEvent event) {
        // Any license event reschedules the check with a null first run time, which the host
        // scheduler takes as now, so a change is acted on without waiting for the next interval.
        scheduleLicenseCheckJob(null);
    }

    @EventListener
    public void handleRepositoryModifiedEvent(RepositoryModifiedEvent event) {
        final Repository oldRepository = event.getOldValue();
        final Repository newRepository = event.getNewValue();

        // Only a change of slug, name or status message schedules a job; the status message may be
        // null, hence Objects.equals.
        if (oldRepository.getSlug().equals(newRepository.getSlug())
                && oldRepository.getName().equals(newRepository.getName())
                && Objects.equals(oldRepository.getStatusMessage(), newRepository.getStatusMessage())) {
            // return if no important property has changed
            return;
        }

        getLoggerFactory().getDefaultLogger().log(Level.INFO, "repository modified event");
        // Scheduling under an id that already exists replaces that job, so a burst of events for
        // one repository leaves one pending job.
        final JobId jobId = JobId.of(repositoryChangedJobPrefix + "." + event.getRepository().getId());
        final FwScope scope = new FwScope(FwBitbucketScope.Type.REPOSITORY, event.getRepository().getId());
        try {
            // RUN_ONCE_PER_CLUSTER means one node reports the change; with no schedule set, the
            // job runs once as soon as possible.
            schedulerService.scheduleJob(jobId, JobConfig.forJobRunnerKey(scopeChangedRunnerKey)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withParameters(Collections.singletonMap("scope", scope)));
            getLoggerFactory().getDefaultLogger().log(Level.INFO, "repository changed job scheduled");
        } catch (SchedulerServiceException e) {
            // A scheduling failure is only logged and the change is not reported.
            getLoggerFactory().getDefaultLogger().log(Level.ERROR, e);
        }
    }

    @EventListener
    public void handleProjectModifiedEvent(ProjectModifiedEvent event) {
        final Project oldProject = event.getOldValue();
        final Project newProject = event.getNewValue();

        // Only a change of key, name or description schedules a job; the description may be null,
        // hence Objects.equals.
        if (oldProject.getKey().equals(newProject.getKey())
                && oldProject.getName().equals(newProject.getName())
                && Objects.equals(oldProject.getDescription(), newProject.getDescription())) {
            // return if important properties haven't been changed
            return;
        }

        getLoggerFactory().getDefaultLogger().log(Level.INFO, "project modified event");
        final JobId jobId = JobId.of(projectChangedJobPrefix + "." + event.getProject().getId());
        final FwScope scope = new FwScope(FwBitbucketScope.Type.PROJECT, event.getProject().getId());
        try {
            schedulerService.scheduleJob(jobId, JobConfig.forJobRunnerKey(scopeChangedRunnerKey)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withParameters(Collections.singletonMap("scope", scope)));
            getLoggerFactory().getDefaultLogger().log(Level.INFO, "project changed job scheduled");
        } catch (SchedulerServiceException e) {
            getLoggerFactory().getDefaultLogger().log(Level.ERROR, e);
        }
    }

    @EventListener
    public void handleProjectAvatarEvent(ProjectAvatarUpdatedEvent event) {
        getLoggerFactory().getDefaultLogger().log(Level.INFO, "project avatar updated event");
        // Avatar updates are not filtered, and they use the same job id as project modifications,
        // so both kinds of event for one project share one job.
        final JobId jobId = JobId.of(projectChangedJobPrefix + "." + event.getProject().getId());
        final FwScope scope = new FwScope(FwBitbucketScope.Type.PROJECT, event.getProject().getId());
        try {
            schedulerService.scheduleJob(jobId, JobConfig.forJobRunnerKey(scopeChangedRunnerKey)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withParameters(Collections.singletonMap("scope", scope)));
            getLoggerFactory().getDefaultLogger().log(Level.INFO, "project changed job scheduled");
        } catch (SchedulerServiceException e) {
            getLoggerFactory().getDefaultLogger().log(Level.ERROR, e);
        }
    }

    protected boolean isLicenseValid() {
        BitbucketServerLicense hostLicense = licenseService.get();
        // A null host license counts as not testing, so the check falls through to the plugin
        // license.
        boolean isTesting = hostLicense != null && hostLicense.getLicenseType() == LicenseType.TESTING;
        if (isTesting && Boolean.getBoolean(CONSIDER_TESTING_LICENSE_PROPERTY)) {
            return true;
        }

        // An absent plugin license becomes null and makes the result false; a present one must be
        // both active and valid.
        PluginLicense license = pluginLicenseManager.getLicense().getOrElse((PluginLicense) null);
        return license != null && license.isActive() && license.isValid();
    }

    private void scheduleLicenseCheckJob(Date firstRun) {
        // Removing the job first keeps a single license check job and restarts its timing from the
        // new first run.
        schedulerService.unscheduleJob(licenseCheckJobId);
        try {
            schedulerService.scheduleJob(licenseCheckJobId,
                    JobConfig.forJobRunnerKey(licenseCheckJobRunnerKey)
                            .withRunMode(RunMode.RUN_LOCALLY)
                            .withSchedule(Schedule.forInterval(10_000, firstRun)));
            getLoggerFactory().getDefaultLogger().log(Level.INFO, "license check job scheduled");
        } catch (SchedulerServiceException e) {
            getLoggerFactory().getDefaultLogger().log(Level.ERROR, e);
        }
    }

    private class ScopeChangeJobRunner implements JobRunner {

        @Nullable
        @Override
        public JobRunnerResponse runJob(JobRunnerRequest request) {
            // The scope was put in the job parameters by the event handlers and is reported as a
            // META_DATA change.
            FwScope scope = (FwScope) request.getJobConfig().getParameters().get("scope");
            messageDispatcher.reportEvent(new FwScopeChangedMessage(scope, EnumSet.of(FwScopeChangedMessage.ChangeType.META_DATA)));
            return JobRunnerResponse.success();
        }
    }

    private class LicenseCheckJobRunner implements JobRunner {

        @Nullable
        @Override
        public JobRunnerResponse runJob(JobRunnerRequest request) {
            boolean nowValid = isLicenseValid();
            boolean wasValid = isLicenseValid.get();
            // Acts only on transitions: e.g. wasValid false and nowValid true starts the executor,
            // true then false stops it with NO_LICENSE, and an unchanged state does nothing.
            if (wasValid != nowValid) {
                isLicenseValid.set(nowValid);
                if (nowValid) {
                    jobExecutor.start();
                } else {
                    // The future returned by stop is not waited on, so the runner returns success
                    // while jobs may still be winding down.
                    jobExecutor.stop(FwCommonScopeState.NO_LICENSE);
                }
            }
            return JobRunnerResponse.success();
        }
    }
}

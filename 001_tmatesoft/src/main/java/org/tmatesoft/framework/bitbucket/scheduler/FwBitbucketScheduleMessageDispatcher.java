/*
 * Spreads scheduler messages across the cluster. reportEvent publishes to a cluster topic, and
 * onMessage receives each message and passes it to fireEvent. A delayed reportEvent instead
 * schedules a one-time cluster job, whose runner publishes an FwFetchAndRunRequest when it fires.
 * start subscribes to the topic and registers that runner, stop reverses both, and every topic,
 * job and runner name starts with the app's qualified name.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

import com.atlassian.bitbucket.concurrent.LockService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.scheduler.message.FwFetchAndRunRequest;
import org.tmatesoft.framework.scheduler.message.FwScheduleMessage;
import org.tmatesoft.framework.scheduler.message.FwScheduleMessageDispatcher;
import org.tmatesoft.framework.scheduler.message.FwScopeChangedMessage;

@Component
public class FwBitbucketScheduleMessageDispatcher extends FwScheduleMessageDispatcher implements TopicListener<FwScheduleMessage> {

    /**
     * Appended to the app's qualified name to name the topic.
     */
    private static final String SCHEDULE_TOPIC_NAME = ".topic";

    private static final String JOB_RUNNER_LOCK_NAME = ".runnerLock";


    private static final String JOB_RUNNER_KEY_NAME = ".jobCheckRunner";
    private static final String JOB_ID_NAME = ".jobCheckJobId";

    private final JobRunnerKey jobCheckRunnerKey;

    private final FwBitbucketSecurityService securityService;
    private final JobId jobCheckId;

    private final SchedulerService schedulerService;
    private final LockService lockService;

    private String subscriptionId;

    private final Topic<FwScheduleMessage> topic;


    @Autowired
    public FwBitbucketScheduleMessageDispatcher(@ComponentImport SchedulerService schedulerService, @ComponentImport LockService lockService,
                                                @ComponentImport TopicService topicService, FwBitbucketLoggerFactory loggerFactory,
                                                FwBitbucketSecurityService securityService, IFwBitbucketAppInfo appInfo) {

        super(loggerFactory.getDefaultLogger());

        this.securityService = securityService;

        jobCheckId = JobId.of(appInfo.getQualifiedName() + JOB_ID_NAME);
        jobCheckRunnerKey = JobRunnerKey.of(appInfo.getQualifiedName() + JOB_RUNNER_KEY_NAME);

        this.schedulerService = schedulerService;
        this.lockService = lockService;

        // dedupePendingMessages lets the topic merge pending messages that are equal, instead of
        // delivering each one.
        topic = topicService.getTopic(appInfo.getQualifiedName() + SCHEDULE_TOPIC_NAME,
                TopicSettings.builder(FwScheduleMessage.class)
                    .dedupePendingMessages(true).build());
    }

    @Override
    public void start() {
        super.start();

        // The subscription id is kept so that stop can unsubscribe.
        subscriptionId = topic.subscribe(this);

        // The runner does no work itself; it turns a scheduled fire into a topic message that
        // every node receives.
        schedulerService.registerJobRunner(jobCheckRunnerKey, request -> {
            reportEvent(new FwFetchAndRunRequest());

            return JobRunnerResponse.success();
        });
    }

    @Override
    public void stop() {
        // The null check lets stop run safely when start never subscribed, and clearing the id
        // makes a second stop skip the unsubscribe.
        if (subscriptionId != null) {
            topic.unsubscribe(subscriptionId);
            subscriptionId = null;
        }

        schedulerService.unregisterJobRunner(jobCheckRunnerKey);

        super.stop();
    }

    @Override
    public void reportEvent(FwScheduleMessage message) {
        topic.publish(message);
    }

    /**
     * Only the scheduled check job is affected here; the message parameter is not read. A time of
     * 0 or less means now.
     */
    @Override
    public void reportEvent(FwScheduleMessage message, long time) {
        long now = System.currentTimeMillis();
        Date checkTime = new Date(time > 0 ? time : now);
        try {
            // The lock is taken inside the try, so the finally block releases it on every path,
            // including the early return.
            lockService.getLock(JOB_RUNNER_LOCK_NAME).lock();

            // A future time is skipped if an existing check job already fires by then. For
            // example, with a job due at 1000, time 1500 returns here, while time 800 replaces the
            // job with one due at 800.
            if (time > now) {
                List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(jobCheckRunnerKey);

                for (JobDetails details: jobs) {
                    Date nextRunTime = details.getNextRunTime();
                    if (nextRunTime != null && nextRunTime.getTime() <= time) {
                        return;
                    }
                }
            }

            // The old job is removed and a new one is scheduled with the same id, so at most one
            // check job exists under that id.
            schedulerService.unscheduleJob(jobCheckId);

            // RUN_ONCE_PER_CLUSTER makes the job fire on one node only; the FwFetchAndRunRequest
            // it publishes still reaches every node through the topic.
            schedulerService.scheduleJob(jobCheckId, JobConfig.forJobRunnerKey(jobCheckRunnerKey)
                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                        .withSchedule(Schedule.runOnce(checkTime))
                    );
        } catch (SchedulerServiceException ignored) {
        }
        finally {
            lockService.getLock(JOB_RUNNER_LOCK_NAME).unlock();
        }
    }

    @Override
    public void onMessage(@Nonnull MessageEvent<FwScheduleMessage> messageEvent) {
        // A scope-change message is fired inside a security context for its scope. Every other
        // message is fired directly, on the listener's thread.
        if (messageEvent.getMessage() instanceof FwScopeChangedMessage) {
            FwScopeChangedMessage scopeMessage = (FwScopeChangedMessage) messageEvent.getMessage();
            this.securityService.createSecurityContext(scopeMessage.getScope()).call(() -> {
                fireEvent(scopeMessage);
                return null;
            });
        } else {
            fireEvent(messageEvent.getMessage());
        }
    }
}

/*
 * Links the scheduler's query handling to Bitbucket by sending job messages and repository and
 * project events to the inherited invalidate methods. The constructor registers every executor
 * bean under its map key. start subscribes this object to the jobs topic, and stop unsubscribes it
 * before the base service stops. Job records arrive through onMessage, and Bitbucket repository
 * and project events arrive through the annotated listener methods, which each pass the raw event
 * on unchanged.
 */
package org.tmatesoft.framework.bitbucket.query;

import com.atlassian.bitbucket.event.project.ProjectAvatarUpdatedEvent;
import com.atlassian.bitbucket.event.project.ProjectModifiedEvent;
import com.atlassian.bitbucket.event.repository.AbstractRepositoryRefsChangedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryModifiedEvent;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.event.api.EventListener;

import java.util.Map;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketTopicService;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketJobRecord;
import org.tmatesoft.framework.job.GxJobRecord;
import org.tmatesoft.framework.license.GxLicenseService;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.query.GxQueryExecutor;
import org.tmatesoft.framework.query.GxQueryService;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.util.event.GxProgressMonitor;

@Component
public class GxBitbucketQueryService
        extends GxQueryService
        implements TopicListener<GxBitbucketJobRecord> {

    private final GxBitbucketTopicService topicService;
    /**
     * Id handed back by the jobs topic subscription. It is null while not subscribed, so a second
     * stop call skips the unsubscribe.
     */
    private String subscriberId;

    @Autowired
    public GxBitbucketQueryService(Map<String, GxQueryExecutor<?, ?>> executors, GxLicenseService licenseService,
                                   GxLogService<?> logService, GxBitbucketTopicService topicService) {
        super(licenseService, logService);

        this.topicService = topicService;
        // With Spring map injection the key is the executor's bean name, so that name is the type
        // each executor is registered under.
        for (String type : executors.keySet()) {
            registerExecutor(type, executors.get(type));
        }
    }

    @Override
    public void start() {
        // The base service starts before the subscription, so no job message can reach onMessage
        // while the base is still starting.
        super.start();

        subscriberId = topicService.getJobsTopic().subscribe(this);
        log.trace("query service subscribed to jobs topic, id={}", subscriberId);
    }

    @Override
    public void stop() {
        if (subscriberId != null) {
            topicService.getJobsTopic().unsubscribe(subscriberId);
            // Clearing the id makes stop idempotent, and unsubscribing before super.stop keeps
            // topic messages from arriving while the base service shuts down.
            subscriberId = null;
        }

        super.stop();
    }

    @Override
    public void onMessage(@Nonnull MessageEvent<GxBitbucketJobRecord> event) {
        // The monitor closes before invalidate runs, so it spans only the trace logging of the
        // received record.
        try (GxProgressMonitor monitor = getLogService().createMonitor("query", GxScopeId.GLOBAL, "event")) {
            GxJobRecord record = event.getMessage();
            log.trace("job record received: {} {} {}", record.getId().toShortString(), record.getName(), record.getStatus());
        }

        invalidate(event.getMessage());
    }

    /*
     * repository and project events trigger invalidation
     */

    @EventListener
    public void onRepositoryReferenceChanged(AbstractRepositoryRefsChangedEvent event) {
        // Each listener hands its event to invalidate; the overload is picked at compile time from
        // the event's declared type.
        invalidate(event);
    }

    @EventListener
    public void onRepositoryDeletion(RepositoryDeletedEvent event) {
        invalidate(event);
    }

    @EventListener
    public void onRepositoryModified(RepositoryModifiedEvent event) {
        invalidate(event);
    }

    @EventListener
    public void onProjectAvatarChanged(ProjectAvatarUpdatedEvent event) {
        invalidate(event);
    }

    @EventListener
    public void onProjectModified(ProjectModifiedEvent event) {
        invalidate(event);
    }

}

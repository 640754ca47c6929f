/*
 * Connects the framework services to the plug-in lifecycle through LifecycleAware. Spring supplies
 * the app info and the three services through the constructor, and the object keeps them for the
 * two callbacks. On start the component versions are logged before any service starts.
 */
package org.tmatesoft.framework.app;

import com.atlassian.sal.api.lifecycle.LifecycleAware;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketAppInfo;
import org.tmatesoft.framework.job.GxJobService;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.query.GxQueryService;

/**
 * Starts the log, query and job services when the host has started the plug-in, and stops them in
 * the reverse order.
 */
@Component
public class GxApp implements LifecycleAware {

    private final GxBitbucketAppInfo appInfo;
    private final GxLogService<?> logService;
    private final GxQueryService queryService;
    private final GxJobService jobService;

    @Autowired
    public GxApp(GxBitbucketAppInfo appInfo, GxLogService<?> logService, GxQueryService queryService, GxJobService jobService) {
        this.appInfo = appInfo;
        this.logService = logService;
        this.queryService = queryService;
        this.jobService = jobService;
    }

    @Override
    public void onStart() {
        appInfo.logComponentsVersions();
        // The log service starts first; query and job services take a log service when built, as
        // in the REST test rig.
        logService.start();
        queryService.start();
        jobService.start();
    }

    @Override
    public void onStop() {
        // Reverse of onStart, so the log service is stopped last and runs while the job and query
        // services stop.
        jobService.stop();
        queryService.stop();
        logService.stop();
    }

}

/*
 * Creates Bitbucket jobs and the executor they run on. Every descriptor maps to one shared
 * executor id, createExecutor builds a three-thread pool for that id, and createJob returns an
 * FwBitbucketDataJob when the descriptor is named "data". Each data job is given the dispatcher
 * and security service held by the factory.
 */
package org.tmatesoft.framework.bitbucket.job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScheduleMessageDispatcher;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketSecurityService;
import org.tmatesoft.framework.scheduler.FwJob;
import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwJobFactory;
import org.tmatesoft.framework.scheduler.IFwDataProvider;
import org.tmatesoft.framework.scheduler.IFwJobOwner;
import org.tmatesoft.framework.scheduler.data.FwData;

public abstract class FwBitbucketJobFactory extends FwJobFactory<FwData> {

    public static final String DATA_JOB_NAME = "data";

    /**
     * A private identity token: createExecutor compares against it with ==, so only ids returned
     * by getExecutorId produce an executor.
     */
    private static final Object EXECUTOR_ID = new Object();

    private final FwBitbucketSecurityService securityService;

    private final FwBitbucketScheduleMessageDispatcher messageDispatcher;

    protected FwBitbucketJobFactory(FwBitbucketSecurityService securityService, FwBitbucketScheduleMessageDispatcher messageDispatcher) {
        this.securityService = securityService;
        this.messageDispatcher = messageDispatcher;
    }

    @Override
    public Object getExecutorId(FwJobDescriptor descriptor) {
        return EXECUTOR_ID;
    }

    @Override
    public synchronized ExecutorService createExecutor(Object executorId) {
        if (executorId == EXECUTOR_ID) {
            // The LinkedBlockingQueue is unbounded, so the pool adds threads only up to its core
            // size and the maximum of Integer.MAX_VALUE is never reached. After the core size is
            // raised to 3, at most 3 jobs run at once and any further jobs wait in the queue.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            executor.setCorePoolSize(3);
            return executor;
        }
        return null;
    }

    @Override
    public FwJob<FwData> createJob(IFwDataProvider<FwData> dataProvider, IFwJobOwner owner) {
        FwJobDescriptor descriptor = owner.getDescriptor();
        // Any descriptor name other than DATA_JOB_NAME produces null.
        if (DATA_JOB_NAME.equals(descriptor.getName())) {
            return new FwBitbucketDataJob(messageDispatcher, dataProvider, owner, securityService);
        }

        return null;
    }
}

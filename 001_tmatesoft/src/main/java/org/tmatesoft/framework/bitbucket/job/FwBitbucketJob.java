/*
 * Base class for Bitbucket jobs: run executes the generic FwJob run inside a security context
 * built for the scope of the job's descriptor.
 */
package org.tmatesoft.framework.bitbucket.job;

import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketSecurityService;
import org.tmatesoft.framework.scheduler.FwJob;
import org.tmatesoft.framework.scheduler.IFwDataProvider;
import org.tmatesoft.framework.scheduler.IFwJobOwner;
import org.tmatesoft.framework.scheduler.data.FwData;

public abstract class FwBitbucketJob extends FwJob<FwData> {
    private final FwBitbucketSecurityService securityService;

    protected FwBitbucketJob(IFwDataProvider<FwData> dataProvider, IFwJobOwner owner, FwBitbucketSecurityService securityService) {
        super(dataProvider, owner);
        this.securityService = securityService;
    }

    @Override
    public void run() {
        // The callable returns null only because call needs a result. The qualified
        // FwBitbucketJob.super.run() reaches the inherited run from inside the lambda, so this
        // override is not called again.
        securityService.createSecurityContext(getDescriptor().getScope()).call(() -> {
            FwBitbucketJob.super.run();

            return null;
        });
    }
}

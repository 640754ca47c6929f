/*
 * Makes the framework's job factory a Spring component for this app by passing the security
 * service and schedule message dispatcher to the base class unchanged; it overrides nothing.
 */
package org.tmatesoft.framework.app;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.job.FwBitbucketJobFactory;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScheduleMessageDispatcher;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketSecurityService;

@Component
public class FwAppJobFactory extends FwBitbucketJobFactory {

    @Autowired
    public FwAppJobFactory(FwBitbucketSecurityService securityService,
                           FwBitbucketScheduleMessageDispatcher messageDispatcher) {
        super(securityService, messageDispatcher);
    }

}

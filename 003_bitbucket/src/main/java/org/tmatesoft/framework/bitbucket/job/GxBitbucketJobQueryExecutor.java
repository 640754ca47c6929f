/*
 * Exposes the generic job query executor as a Spring component named "job", built on whichever
 * GxJobService the container injects, with no behaviour of its own.
 */
package org.tmatesoft.framework.bitbucket.job;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.job.GxJobQueryExecutor;
import org.tmatesoft.framework.job.GxJobService;

@Component("job")
public class GxBitbucketJobQueryExecutor extends GxJobQueryExecutor {
    @Autowired
    public GxBitbucketJobQueryExecutor(GxJobService jobService) {
        super(jobService);
    }
}

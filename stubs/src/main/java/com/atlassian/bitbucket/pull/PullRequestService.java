// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.pull.PullRequestService.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

/**
 * Pull requests of the host.
 */
public interface PullRequestService {

    Page<PullRequest> search(PullRequestSearchRequest request, PageRequest pageRequest);

    PullRequest create(PullRequestCreateRequest request);
}

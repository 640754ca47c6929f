/*
 * Looks up open pull requests between two refs of one repository through Bitbucket's
 * PullRequestService, and creates them through the same service. getPullRequestId builds on
 * getPullRequest and turns a missing match into -1.
 */
package org.tmatesoft.framework.bitbucket.ref;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestCreateRequest;
import com.atlassian.bitbucket.pull.PullRequestSearchRequest;
import com.atlassian.bitbucket.pull.PullRequestService;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class GxPullRequestService {

    private final PullRequestService pullRequestService;

    /**
     * Constructor.
     *
     * @param pullRequestService the pull request service
     */
    public GxPullRequestService(
            @ComponentImport PullRequestService pullRequestService) {
        this.pullRequestService = pullRequestService;
    }

    /**
     * Returns -1 when no open pull request joins the refs, so callers must check for that value
     * before using the id.
     */
    public long getPullRequestId(@NotNull Repository repository, @NotNull String fromRef, @NotNull String toRef) {
        final PullRequest pullRequest = getPullRequest(repository, fromRef, toRef);

        return pullRequest == null ? -1 : pullRequest.getId();
    }

    @Nullable
    public PullRequest getPullRequest(@NotNull Repository repository, @NotNull String fromRef, @NotNull String toRef) {
        final PullRequestSearchRequest.Builder builder = new PullRequestSearchRequest.Builder();
        builder.fromRefId(fromRef);
        builder.toRefId(toRef);
        // Source and target repository both get the given repository's id, so a pull request
        // coming from another repository is not matched.
        builder.fromRepositoryId(repository.getId());
        builder.toRepositoryId(repository.getId());
        // Only open pull requests are searched, so merged or declined ones between the same refs
        // give no match.
        builder.state(PullRequestState.OPEN);

        final PullRequestSearchRequest searchRequest = builder.build();
        // The page starts at 0 and holds at most one result, so when several match, only the first
        // one the service returns is used.
        Page<PullRequest> results = pullRequestService.search(searchRequest, new PageRequestImpl(0, 1));

        if (results.getSize() > 0) {
            return results.getValues().iterator().next();
        } else {
            return null;
        }
    }

    @NotNull
    public PullRequest create(@NotNull PullRequestCreateRequest pullRequestCreateRequest) {
        // Passes the request straight to the service, without checking whether an open pull
        // request already exists for the refs.
        return pullRequestService.create(pullRequestCreateRequest);
    }

}

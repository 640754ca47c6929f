// Stands in for the Bitbucket host's PullRequestService: pull requests kept in memory.
package stubs.host.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestCreateRequest;
import com.atlassian.bitbucket.pull.PullRequestSearchRequest;
import com.atlassian.bitbucket.pull.PullRequestService;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

/**
 * Keeps the pull requests made for the life of the host; a new one is open and gets the next id.
 * A search gives those matching every criterion given, in the order they were made, one page of
 * them.
 */
public class HostPullRequestService implements PullRequestService {

    private final List<HostPullRequest> pullRequests = new ArrayList<>();

    @Override
    public synchronized Page<PullRequest> search(PullRequestSearchRequest request, PageRequest pageRequest) {
        List<PullRequest> values = pullRequests.stream()
                .filter(p -> matches(request.getFromRefId(), p.fromRefId) && matches(request.getToRefId(), p.toRefId)
                        && matches(request.getFromRepositoryId(), p.fromRepositoryId)
                        && matches(request.getToRepositoryId(), p.toRepositoryId)
                        && matches(request.getState(), PullRequestState.OPEN))
                .skip(pageRequest.getStart())
                .limit(pageRequest.getLimit())
                .collect(Collectors.toList());
        return new Page<>() {
            @Override
            public int getSize() {
                return values.size();
            }

            @Override
            public Iterable<PullRequest> getValues() {
                return values;
            }
        };
    }

    @Override
    public synchronized PullRequest create(PullRequestCreateRequest request) {
        // The id is one more than the count kept, one numbering across all repositories, unlike
        // Bitbucket, which numbers pull requests per target repository; no permission is checked
        // and a second open pull request between the same refs is not refused, as Bitbucket does.
        HostPullRequest pullRequest = new HostPullRequest(pullRequests.size() + 1, request);
        pullRequests.add(pullRequest);
        return pullRequest;
    }

    private static boolean matches(Object criterion, Object value) {
        return criterion == null || Objects.equals(criterion, value);
    }

    private static class HostPullRequest implements PullRequest {
        private final long id;
        private final String fromRefId;
        private final String toRefId;
        private final int fromRepositoryId;
        private final int toRepositoryId;

        HostPullRequest(long id, PullRequestCreateRequest request) {
            this.id = id;
            this.fromRefId = request.getFromRefId();
            this.toRefId = request.getToRefId();
            this.fromRepositoryId = request.getFromRepository().getId();
            this.toRepositoryId = request.getToRepository().getId();
        }

        @Override
        public long getId() {
            return id;
        }
    }
}

// Stands in for the Bitbucket host's RefService: the branches and tags of the repository's git folder.
package stubs.host.service;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.NoDefaultBranchException;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.RefType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.ResolveRefRequest;
import com.atlassian.bitbucket.repository.SimpleRef;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.atlassian.bitbucket.repository.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Reads refs with the real git in the repository's folder. A ref id is a full name
 * ({@code refs/heads/main}) or a short one ({@code main}, a branch before a tag); its latest
 * commit is the commit it points to (through an annotated tag too). The default branch is the one
 * {@code HEAD} names, when it exists.
 */
public class HostRefService implements RefService {

    private static final String BRANCHES = "refs/heads/";
    private static final String TAGS = "refs/tags/";

    private final HostStorageService storageService;

    public HostRefService(HostStorageService storageService) {
        this.storageService = storageService;
    }

    @Nullable
    @Override
    public Ref resolveRef(ResolveRefRequest request) {
        String id = request.getRefId();
        RefType type = request.getType();
        List<String> names = new ArrayList<>();
        if (id.startsWith("refs/")) {
            names.add(id);
        } else {
            if (type != StandardRefType.TAG) {
                names.add(BRANCHES + id);
            }
            if (type != StandardRefType.BRANCH) {
                names.add(TAGS + id);
            }
        }
        for (String name : names) {
            boolean branch = name.startsWith(BRANCHES);
            if (!branch && !name.startsWith(TAGS) || type == StandardRefType.BRANCH && !branch || type == StandardRefType.TAG && branch) {
                continue;
            }
            String commit = HostGitCommandBuilderFactory.git(storageService.getRepositoryDir(request.getRepository()),
                    "rev-parse", "--verify", "--quiet", name + "^{commit}");
            if (commit != null) {
                SimpleRef.Builder ref = new SimpleRef.Builder().id(name).latestCommit(commit)
                        .displayId(name.substring(branch ? BRANCHES.length() : TAGS.length()));
                return branch ? new HostBranch(ref.type(StandardRefType.BRANCH)) : new HostTag(ref.type(StandardRefType.TAG));
            }
        }
        return null;
    }

    @Override
    public Branch getDefaultBranch(Repository repository) {
        String head = HostGitCommandBuilderFactory.git(storageService.getRepositoryDir(repository), "symbolic-ref", "--quiet", "HEAD");
        Ref ref = head == null ? null : resolveRef(new ResolveRefRequest.Builder(repository).refId(head).type(StandardRefType.BRANCH).build());
        if (!(ref instanceof Branch)) {
            throw new NoDefaultBranchException("repository " + repository + " has no default branch");
        }
        return (Branch) ref;
    }

    private static class HostBranch extends SimpleRef implements Branch {
        HostBranch(Builder builder) {
            super(builder);
        }
    }

    private static class HostTag extends SimpleRef implements Tag {
        HostTag(Builder builder) {
            super(builder);
        }
    }
}

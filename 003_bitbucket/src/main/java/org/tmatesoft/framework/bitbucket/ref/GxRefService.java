/*
 * Turns a ref string into a Bitbucket Ref. It checks, in order, for a full branch name, a full tag
 * name, a full commit hash, HEAD and null. Branches and tags are looked up through Bitbucket's
 * RefService with the matching type. A hash becomes a ref built here without any lookup, and HEAD
 * or null resolve to the repository's default branch.
 */
package org.tmatesoft.framework.bitbucket.ref;

import com.atlassian.bitbucket.repository.NoDefaultBranchException;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.ResolveRefRequest;
import com.atlassian.bitbucket.repository.SimpleRef;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

import static org.eclipse.jgit.lib.Constants.R_HEADS;
import static org.eclipse.jgit.lib.Constants.R_TAGS;

@Component
public class GxRefService {

    private final RefService refService;

    public GxRefService(@ComponentImport RefService refService) {
        this.refService = refService;
    }

    @Nullable
    public Ref resolveRef(@NotNull Repository repository, @Nullable String ref) {
        // Only full names match, so "refs/heads/main" resolves as a branch, while a bare "main"
        // matches no case and ends in the final null.
        if (ref != null && ref.startsWith(R_HEADS)) {
            return refService.resolveRef(
                    new ResolveRefRequest.Builder(repository)
                            .refId(ref)
                            .type(StandardRefType.BRANCH)
                            .build());
        } else
        if (ref != null && ref.startsWith(R_TAGS)) {
            return refService.resolveRef(
                    new ResolveRefRequest.Builder(repository)
                            .refId(ref)
                            .type(StandardRefType.TAG)
                            .build());
        } else
        if (ref != null && ObjectId.isId(ref)) {
            // latestCommit, displayId and id all carry the same hash, and the COMMIT type tells
            // callers it is not a branch or tag.
            SimpleRef.Builder builder = new SimpleRef.Builder();
            builder.latestCommit(ref);
            builder.displayId(ref);
            builder.id(ref); // should be full ref, which is n/a for commits
            builder.type(GxCommitRefType.COMMIT);
            return builder.build();
        } else
        if (ref != null && Constants.HEAD.equalsIgnoreCase(ref)) {
            // Unlike the null case, HEAD lets NoDefaultBranchException reach the caller.
            return getDefaultBranch(repository);
        } else
        if (ref == null) {
            // A missing ref means the default branch; a repository without one yields null instead
            // of an exception.
            try {
                return getDefaultBranch(repository);
            } catch (NoDefaultBranchException nodbe) {
                return null; // empty repository
            }
        }

        // Any other string, such as a short branch name or a short hash, is left unresolved.
        return null;
    }

    @NotNull
    public Ref getDefaultBranch(@NotNull Repository repository) {
        return refService.getDefaultBranch(repository);
    }

}

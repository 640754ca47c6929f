/*
 * Wraps one JGit Repository with the key it was opened for, and offers ref reading, ref updates
 * and object reader and inserter creation on it. Each IOException from JGit is rethrown as
 * GxException. Because resolveRef and the Set overload call throwing methods without declaring
 * them, GxException is unchecked. Ref changes are built as GxRefUpdate objects over JGit's
 * RefUpdate and are run by updateRef and deleteRef. close closes the wrapped repository.
 */
package org.tmatesoft.gitx;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.ref.GxRefDelta;
import org.tmatesoft.gitx.ref.GxRefMap;
import org.tmatesoft.gitx.ref.GxRefUpdate;
import org.tmatesoft.gitx.ref.GxResolvedRef;

public class GxGit implements AutoCloseable {
    @NotNull
    private final GxRepositoryKey repositoryKey;
    @NotNull
    private final Repository repository;

    public GxGit(@NotNull GxRepositoryKey repositoryKey, @NotNull Repository repository) {
        this.repositoryKey = repositoryKey;
        this.repository = repository;
    }

    @NotNull
    public GxRepositoryKey getRepositoryKey() {
        return repositoryKey;
    }

    /**
     * Copies a delta onto a fresh update. The delta's old id becomes the expected value, and a
     * deletion gets a null new id whatever getNewObjectId holds.
     */
    @NotNull
    public GxRefUpdate newRefUpdate(@NotNull GxRefDelta delta) throws GxException {
        GxRefUpdate update = newRefUpdate(delta.getRefName());
        update.setExpectedOldObjectId(delta.getOldObjectId());
        if (delta.isDeletion()) {
            update.setNewObjectId(null);
        } else {
            update.setNewObjectId(delta.getNewObjectId());
        }
        return update;
    }

    @NotNull
    public GxRefUpdate newRefUpdate(@NotNull String ref) throws GxException {
        try {
            // With detach set to true, JGit rewrites a symbolic ref such as HEAD itself instead of
            // the ref it points to.
            return new GxRefUpdate(repository.updateRef(ref, true));
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * A null expected id is passed on unchanged; GxRefUpdate decides what it means. The result is
     * JGit's outcome for the single attempt.
     */
    public RefUpdate.Result updateRef(@NotNull String refName, @NotNull ObjectId objectId, @Nullable ObjectId expectedObjectId) throws GxException {
        return newRefUpdate(refName).setNewObjectId(objectId).setExpectedOldObjectId(expectedObjectId).run(true);
    }

    /**
     * A ref that does not resolve yields NOT_ATTEMPTED without creating an update, so deleting a
     * missing ref is not an error. The resolved id is not compared with expectedObjectId here.
     */
    public RefUpdate.Result deleteRef(@NotNull String refName, @Nullable ObjectId expectedObjectId) throws GxException {
        ObjectId currentObjectId = resolve(refName);
        if (currentObjectId == null) {
            return RefUpdate.Result.NOT_ATTEMPTED;
        }

        return newRefUpdate(refName).setNewObjectId(null).setExpectedOldObjectId(expectedObjectId).run(true);
    }

    /**
     * JGit resolve accepts revision expressions as well as ref names, such as "HEAD~1", and
     * returns null when nothing matches.
     */
    @Nullable
    public ObjectId resolve(@NotNull String ref) throws GxException {
        try {
            return repository.resolve(ref);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Only names under refs/ are read, so HEAD is not in the result.
     */
    @NotNull
    public GxRefMap resolveAllRefs() throws GxException {
        return resolveRefs("refs/");
    }

    @NotNull
    public GxRefMap resolveRefs(@NotNull String prefix) throws GxException {
        try {
            return GxRefMap.create(repository.getRefDatabase().getRefs(prefix));
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Each name goes through repository.resolve, so an entry may be a revision expression. Each
     * entry is stored under the name exactly as given.
     */
    @NotNull
    public GxRefMap resolveRefs(@NotNull Set<String> refs) {
        GxRefMap.Builder builder = new GxRefMap.Builder();
        for (String ref : refs) {
            // resolveRef gives null for a name that does not resolve; such a name is left out.
            GxResolvedRef resolvedRef = resolveRef(ref);
            if (resolvedRef != null) {
                builder.addRef(resolvedRef);
            }
        }

        return builder.build();
    }

    @Nullable
    public GxResolvedRef resolveRef(@NotNull String ref) {
        ObjectId objectId = resolve(ref);
        if (objectId == null) {
            return null;
        }

        return new GxResolvedRef(ref, objectId);
    }

    /**
     * The reader and inserter returned here are JGit AutoCloseable objects, and the caller closes
     * them.
     */
    public ObjectReader newObjectReader() {
        return repository.newObjectReader();
    }

    public ObjectInserter newObjectInserter() {
        return repository.newObjectInserter();
    }

    /**
     * GxRepository.close calls this after it closes its options.
     */
    @Override
    public void close() {
        repository.close();
    }
}

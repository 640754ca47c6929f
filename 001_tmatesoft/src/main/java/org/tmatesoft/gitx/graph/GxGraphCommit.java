/*
 * JGit commit type created by GxGraphWalk. On parse it copies the author, committer, message and
 * encoding into a Body held in the walk's size-bounded commit cache, then drops JGit's raw buffer.
 * parse must run through the walk before getCachedBody returns anything; after that it returns the
 * cached copy, or null once the cache has dropped it.
 */
package org.tmatesoft.gitx.graph;

import java.io.IOException;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.GxObjectType;
import org.tmatesoft.gitx.cache.GxCacheEntry;
import org.tmatesoft.gitx.error.GxException;

public class GxGraphCommit extends RevCommit {
    /**
     * Cache handle, set once parse succeeds. A non-null handle stops parse from running again even
     * after the cache has dropped the data.
     */
    private GxCacheEntry<Body> body = null;

    protected GxGraphCommit(final AnyObjectId id) {
        super(id);
    }

    @NotNull
    public ObjectId getObjectId() {
        // copy detaches the id from this mutable commit object, which is itself an ObjectId.
        return copy();
    }

    @NotNull
    public GxObjectType getObjectType() {
        return GxObjectType.COMMIT;
    }

    @Nullable
    public Body getCachedBody() {
        // Null until the commit is parsed through the walk, and once the cache has dropped the body.
        return body == null ? null : body.getData();
    }

    GxGraphCommit parse(@NotNull GxGraphWalk walk) {
        if (body != null) {
            return this;
        }

        try {
            // parseBody loads the raw buffer that parseCommitBody decodes, so it has to come
            // first.
            walk.parseBody(this);
            this.body = walk.getCommitCache().add(parseCommitBody());
        } catch (IOException e) {
            throw GxException.wrap(e);
        } finally {
            // Runs on success and on failure, so the raw commit bytes are released and only the
            // cached Body keeps the decoded data.
            disposeBody();
        }

        return this;
    }

    @NotNull
    private Body parseCommitBody() {
        return new Body(getAuthorIdent(), getCommitterIdent(), getFullMessage(), getEncodingName());
    }

    public GxGraphCommit getParentCommit(int i) {
        // The walk's createCommit builds every commit it looks up, parents included, as a
        // GxGraphCommit, which is what makes this cast hold.
        return (GxGraphCommit) getParent(i);
    }

    /**
     * Immutable snapshot of the decoded commit metadata, the unit that the walk's commit cache
     * stores and evicts.
     */
    public static class Body {
        private final PersonIdent author;
        private final PersonIdent committer;
        private final String message;
        private final String encoding;

        public Body(PersonIdent author, PersonIdent committer, String message, String encoding) {
            this.author = author;
            this.committer = committer;
            this.message = message;
            this.encoding = encoding;
        }

        public PersonIdent getAuthor() {
            return author;
        }

        public PersonIdent getCommitter() {
            return committer;
        }

        public String getMessage() {
            return message;
        }

        public String getEncoding() {
            return encoding;
        }
    }
}

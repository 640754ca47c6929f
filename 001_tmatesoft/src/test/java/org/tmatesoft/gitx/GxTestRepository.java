package org.tmatesoft.gitx;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.jetbrains.annotations.NotNull;

/**
 * A bare repository made with plain JGit for the tests: commits with empty trees and set refs.
 */
public final class GxTestRepository implements AutoCloseable {
    @NotNull
    private final File dir;
    @NotNull
    private final Repository repository;

    public GxTestRepository(@NotNull File dir) throws IOException {
        this.dir = dir;
        this.repository = new FileRepository(dir);
        repository.create(true);
    }

    @NotNull
    public GxRepositoryKey getKey() {
        return new GxRepositoryKey(dir);
    }

    @NotNull
    public Repository getRepository() {
        return repository;
    }

    /**
     * Commit time is the given number of minutes after a fixed start, so the tests' commit order is
     * stable.
     */
    @NotNull
    public ObjectId commit(@NotNull String message, int minute, ObjectId... parents) throws IOException {
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            PersonIdent ident = new PersonIdent("Test", "test@example.com",
                    new Date(1500000000000L + minute * 60000L), TimeZone.getTimeZone("UTC"));
            CommitBuilder builder = new CommitBuilder();
            builder.setTreeId(inserter.insert(new TreeFormatter()));
            builder.setMessage(message);
            builder.setAuthor(ident);
            builder.setCommitter(ident);
            builder.setParentIds(parents);
            ObjectId id = inserter.insert(builder);
            inserter.flush();
            return id;
        }
    }

    public void setRef(@NotNull String name, @NotNull ObjectId id) throws IOException {
        RefUpdate update = repository.updateRef(name);
        update.setNewObjectId(id);
        update.forceUpdate();
    }

    @Override
    public void close() {
        repository.close();
    }
}

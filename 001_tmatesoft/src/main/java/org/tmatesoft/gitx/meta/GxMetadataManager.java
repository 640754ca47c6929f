/*
 * Ties repository options to the ref refs/gitx/metadata: loading resolves the ref to a GxMetadata,
 * editing opens a GxMetadataEditor on that metadata or on nothing, and applying commits the editor
 * and moves the ref from the base commit to the new one. It works only with its own types, and any
 * other options or editor class is rejected with a GxException.
 */
package org.tmatesoft.gitx.meta;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.GxGit;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.options.GxOptionsManager;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;

public class GxMetadataManager implements GxOptionsManager {

    public static final String REFS_GITX_METADATA = "refs/gitx/metadata";

    @Override
    public GxRepositoryOptions loadRepositoryOptions(@NotNull GxGit git) {
        // An unresolved ref means no metadata yet, so the shared EMPTY options are returned;
        // otherwise the GxMetadata holds a new reader that its close() releases.
        ObjectId metadataCommitId = git.resolve(REFS_GITX_METADATA);
        if (metadataCommitId != null) {
            return new GxMetadata(metadataCommitId, git.newObjectReader());
        }
        return GxRepositoryOptions.EMPTY;
    }

    @Override
    public @NotNull GxMetadataEditor edit(@NotNull GxRepository repository,
                                          @Nullable GxRepositoryOptions options) throws GxException {
        GxMetadata base = null;
        // Both null and EMPTY start a fresh editor whose commit has no parent.
        if (options != null && options != GxRepositoryOptions.EMPTY) {
            if (!(options instanceof GxMetadata)) {
                throw invalidEditorType(options.getClass());
            }
            base = (GxMetadata) options;
        }
        return GxMetadataEditor.create(base, repository.newObjectReader(), repository.newObjectInserter());
    }

    @Override
    public @NotNull GxMetadata apply(@NotNull GxRepository repository,
                                     @NotNull GxRepositoryOptionsEditor editor) throws GxException {
        if (editor instanceof GxMetadataEditor) {
            return applyMetadata(repository, (GxMetadataEditor) editor);
        }
        throw invalidEditorType(editor.getClass());
    }

    @NotNull
    private GxMetadata applyMetadata(@NotNull GxRepository repository,
                                     @NotNull GxMetadataEditor editor) {
        GxMetadata base = editor.getBase();
        // All new objects are written here, before the ref is moved.
        GxMetadata metadata = editor.commit();
        // The base commit id, or the zero id when the editor started from nothing, is passed as
        // the value the ref is expected to hold.
        ObjectId expectedObjectId = base == null ? ObjectId.zeroId() : base.getCommitId();
        repository.updateRef(REFS_GITX_METADATA, metadata.getCommitId(), expectedObjectId);
        return metadata;
    }

    @NotNull
    private GxException invalidEditorType(Class<?> type) {
        return new GxException("Unknown repository options type: %s", type.getName());
    }

}

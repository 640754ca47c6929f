/*
 * Pairs one GxGit with the repository's current options and the manager that loads, edits and
 * applies them. Ref and object methods pass straight through to the git. The options field is the
 * only mutable state, and only applyOptions changes it. Options change in two steps: editOptions
 * hands out an editor for the current options, and applyOptions turns that editor into new options
 * and closes the old ones. close releases the options first and then the git.
 */
package org.tmatesoft.gitx;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.RefUpdate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.GxOptionsManager;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.ref.GxRefDelta;
import org.tmatesoft.gitx.ref.GxRefMap;
import org.tmatesoft.gitx.ref.GxRefUpdate;
import org.tmatesoft.gitx.ref.GxResolvedRef;

public class GxRepository implements AutoCloseable {
    @NotNull
    private final GxGit git;
    /**
     * The field is not final because applyOptions replaces it. Whichever instance is current when
     * close() runs is the one that gets closed.
     */
    @NotNull
    private GxRepositoryOptions options;
    @NotNull
    private final GxOptionsManager optionsManager;

    public GxRepository(@NotNull GxGit git, @NotNull GxRepositoryOptions repositoryOptions, @NotNull GxOptionsManager optionsManager) {
        this.git = git;
        this.options = repositoryOptions;
        this.optionsManager = optionsManager;
    }

    @NotNull
    public GxGit getGit() {
        return git;
    }

    /**
     * The key is read from the git, so it is the key the git was created with.
     */
    @NotNull
    public GxRepositoryKey getRepositoryKey() {
        return git.getRepositoryKey();
    }

    @NotNull
    public GxRepositoryOptions getOptions() {
        return options;
    }

    @NotNull
    public GxOptionsManager getOptionsManager() {
        return optionsManager;
    }

    @NotNull
    public GxRepositoryOptionsEditor editOptions()
    {
        return optionsManager.edit(this, options);
    }

    /**
     * Applies an editor from editOptions() and makes the result this repository's options, so the
     * next edit builds on it. The options replaced are closed.
     */
    @NotNull
    public GxRepositoryOptions applyOptions(@NotNull GxRepositoryOptionsEditor editor) {
        // apply runs before the old options are closed. If it throws, the current options stay in
        // place and remain open.
        GxRepositoryOptions applied = optionsManager.apply(this, editor);
        options.close();
        options = applied;
        return applied;
    }

    /**
     * These delegates declare no exceptions. GxException from the git passes through them because
     * it is unchecked.
     */
    @NotNull
    public GxRefMap readAllRefs() {
        return git.resolveAllRefs();
    }

    @NotNull
    public GxRefMap readRefs(@NotNull String prefix) {
        return git.resolveRefs(prefix);
    }

    @NotNull
    public GxRefUpdate newRefUpdate(@NotNull GxRefDelta delta) {
        return git.newRefUpdate(delta);
    }

    @NotNull
    public GxRefUpdate newRefUpdate(@NotNull String ref) {
        return git.newRefUpdate(ref);
    }

    public RefUpdate.Result updateRef(@NotNull String refName, @NotNull ObjectId objectId, @Nullable ObjectId expectedObjectId) {
        return git.updateRef(refName, objectId, expectedObjectId);
    }

    public RefUpdate.Result deleteRef(@NotNull String refName, @Nullable ObjectId expectedObjectId) {
        return git.deleteRef(refName, expectedObjectId);
    }

    @Nullable
    public ObjectId resolve(@NotNull String ref) {
        return git.resolve(ref);
    }

    @Nullable
    public GxResolvedRef resolveRef(@NotNull String ref) {
        return git.resolveRef(ref);
    }

    public ObjectReader newObjectReader() {
        return git.newObjectReader();
    }

    public ObjectInserter newObjectInserter() {
        return git.newObjectInserter();
    }

    @Override
    public void close() {
        options.close();
        git.close();
    }
}

/*
 * Wraps a JGit NoteMap, which keys note blobs by object id inside a notes tree, and stores
 * per-object settings in it as config text. Reads open the note blobs with the reader and parse
 * them; writes need the inserter, and an instance built by loadReadOnly has none, so setNote,
 * setConfig and writeTree throw there. Changes stay in memory until writeTree inserts the tree and
 * returns its id.
 */
package org.tmatesoft.gitx.meta;

import java.io.IOException;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.notes.NoteMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.GxUtil;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.error.GxException;

public class GxNoteMap {

    @NotNull
    private final ObjectReader objectReader;

    /**
     * Null only for instances from loadReadOnly; this is what marks the map read-only.
     */
    @Nullable
    private final ObjectInserter objectInserter;

    @NotNull private final NoteMap noteMap;

    private GxNoteMap(@NotNull NoteMap noteMap, @NotNull ObjectReader objectReader, @Nullable ObjectInserter objectInserter) {
        this.noteMap = noteMap;
        this.objectReader = objectReader;
        this.objectInserter = objectInserter;
    }

    public static GxNoteMap newEmptyMap(@NotNull ObjectReader reader, @NotNull ObjectInserter inserter) {
        // Starts with no notes, so the first writeTree writes only what was set afterwards.
        return new GxNoteMap(NoteMap.newEmptyMap(), reader, inserter);
    }

    public static GxNoteMap loadReadOnly(@NotNull ObjectId treeId, @NotNull ObjectReader reader) throws GxException {
        try {
            return new GxNoteMap(NoteMap.readTree(reader, treeId), reader, null);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    public static GxNoteMap loadReadWrite(@NotNull ObjectId treeId, @NotNull ObjectReader reader,
                                          @NotNull ObjectInserter inserter) throws GxException {
        try {
            return new GxNoteMap(NoteMap.readTree(reader, treeId), reader, inserter);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    public boolean isEmpty() {
        // Only checks whether iteration yields any note, without counting.
        return !this.noteMap.iterator().hasNext();
    }

    public boolean contains(@Nullable ObjectId key) throws GxException {
        // A null key answers false rather than failing.
        if (key == null) return false;
        try {
            return this.noteMap.contains(key);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @Nullable
    public GxConfig getConfig(@Nullable ObjectId key) throws GxException {
        // A missing note gives null, not an empty config, which is how
        // GxMetadata.getModulesByObject knows to fall back to the repository-wide config.
        String note = getNote(key);
        if (note == null) return null;
        return GxConfig.readText(note, null);
    }

    @Nullable
    public String getNote(@Nullable ObjectId key) throws GxException {
        if (key == null) return null;
        ObjectId noteId;
        try {
            noteId = this.noteMap.get(key);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        if (noteId == null) return null;
        return loadNote(key, noteId);
    }

    @Nullable
    private String loadNote(@NotNull ObjectId objectId, ObjectId noteId) throws GxException {
        try {
            ObjectLoader loader = this.objectReader.open(noteId, Constants.OBJ_BLOB);
            if (loader == null) return null;
            // The whole blob is loaded into memory with no size cap, then decoded into text by
            // GxUtil.decode.
            byte[] data = loader.getCachedBytes(Integer.MAX_VALUE);
            return GxUtil.decode(data);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    public void setConfig(@NotNull ObjectId key, @Nullable GxConfig config) throws GxException {
        // A null config removes the object's note.
        setNote(key, config == null ? null : config.toText());
    }

    public void setNote(@NotNull ObjectId key, @Nullable String note) throws GxException {
        // Checked before any change, so a read-only map is left untouched when this throws.
        checkInserterPresent();
        try {
            if (note == null) {
                this.noteMap.remove(key);
            } else {
                // The text is inserted as a new blob through the inserter and the object's note
                // points to it.
                this.noteMap.set(key, note, this.objectInserter);
            }
        } catch (IOException e) { throw GxException.wrap(e);}
    }

    private void checkInserterPresent() throws GxException {
        if (objectInserter == null) {
            throw new GxException("Unable to update object map; it is opened in the read-only mode");
        }
    }

    @NotNull
    public ObjectId writeTree() throws GxException {
        checkInserterPresent();
        try {
            // Inserts the notes tree through the inserter and returns the id of its root.
            return this.noteMap.writeTree(this.objectInserter);
        } catch (IOException e) { throw GxException.wrap(e);}
    }
}

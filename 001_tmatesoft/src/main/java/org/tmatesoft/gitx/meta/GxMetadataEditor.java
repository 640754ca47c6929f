/*
 * Builds a new metadata commit, either from scratch or on top of an existing GxMetadata. The
 * repository-wide config is held and edited directly, while per-object configs are fetched through
 * getObjectConfig into a cache that gathers every object touched. commit() writes the config blob,
 * pushes each cached object config into the note map with empty ones removing the note, writes the
 * map tree, wraps both in a two-entry root tree and commits it with the base as parent. Sections
 * returned by the add and get methods are built over these same config instances.
 */
package org.tmatesoft.gitx.meta;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.GxUtil;
import org.tmatesoft.gitx.GxVersion;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.config.GxConfigSection;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.ref.GxRefMapping;
import org.tmatesoft.gitx.tree.GxTree;

public class GxMetadataEditor implements GxRepositoryOptionsEditor {

    public static final String DEFAULT_COMMIT_MESSAGE = "";

    /**
     * Null for an editor started from nothing; otherwise its commit becomes the only parent of the
     * commit written by commit().
     */
    @Nullable
    private final GxMetadata base;

    @NotNull
    private final ObjectReader objectReader;

    @NotNull
    private final ObjectInserter objectInserter;

    /**
     * Maps object id to the config handed out for it, holding every object looked up since the
     * last commit, including those never changed.
     */
    @NotNull
    private final Map<ObjectId, GxConfig> cache;

    @NotNull
    private final GxNoteMap noteMap;

    /**
     * Replaceable through setConfig; commit writes whichever config is current at that moment.
     */
    @NotNull
    private GxConfig config;

    private GxMetadataEditor(@NotNull GxMetadata base,
                             @NotNull ObjectReader objectReader, @NotNull ObjectInserter objectInserter) throws GxException {
        this.base = base;
        this.objectReader = objectReader;
        this.objectInserter = objectInserter;
        this.cache = new HashMap<>();
        // Loading the base config and note map here means a base whose tree lacks "config" or
        // "map" fails at construction. The note map reads with this editor's reader and writes
        // through its inserter.
        this.config = base.getConfig().copy();
        this.noteMap = GxNoteMap.loadReadWrite(base.getObjectMapId(), objectReader, objectInserter);
    }

    private GxMetadataEditor(@NotNull ObjectReader objectReader, @NotNull ObjectInserter objectInserter) {
        this.base = null;
        this.objectReader = objectReader;
        this.objectInserter = objectInserter;
        this.cache = new HashMap<>();
        // No base, so the commit written later has no parent.
        this.config = GxConfig.newEmptyConfig();
        this.noteMap = GxNoteMap.newEmptyMap(objectReader, objectInserter);
    }

    public static GxMetadataEditor create(@Nullable GxMetadata metadata,
                                          @NotNull ObjectReader objectReader, @NotNull ObjectInserter objectInserter) throws GxException {
        // A null metadata gives an editor with no base, whose commit becomes a root commit.
        if (metadata == null) {
            return newEmpty(objectReader, objectInserter);
        }
        return new GxMetadataEditor(metadata, objectReader, objectInserter);
    }

    public static GxMetadataEditor newEmpty(@NotNull ObjectReader objectReader, @NotNull ObjectInserter objectInserter) {
        return new GxMetadataEditor(objectReader, objectInserter);
    }

    @Nullable
    public GxMetadata getBase() {
        return base;
    }

    @NotNull
    public GxNoteMap getNoteMap() {
        return noteMap;
    }

    @NotNull
    public GxConfig getConfig() {
        return config;
    }

    public void setConfig(@NotNull GxConfig config) {
        this.config = config;
    }

    /**
     * Returns the cached, mutable config for the object. An object without a note gets a new empty
     * config, which is cached as well. On commit, a config left empty writes no note.
     */
    public GxConfig getObjectConfig(@NotNull ObjectId objectId) throws GxException {
        // Repeated calls for one id return the same instance until commit clears the cache, so
        // edits to it accumulate.
        GxConfig config = cache.get(objectId);
        if (config == null) {
            config = noteMap.getConfig(objectId);
            if (config == null) {
                config = GxConfig.newEmptyConfig();
            }
            cache.put(objectId, config);
        }
        return config;
    }

    @Override
    @NotNull
    public List<? extends GxOptions> getModulesByRefs(@NotNull Set<String> refs) throws GxException {
        return getModulesByConfig(getConfig()).stream()
                .filter(moduleMetadata -> refs.stream()
                        .anyMatch(ref -> moduleMetadata.get(GxOption.REF_MAPPING, GxRefMapping.EMPTY).matchesRepositoryRef(ref)))
                .collect(Collectors.toList());
    }

    @NotNull
    public List<GxConfigSection<String>> getAllModules() throws GxException {
        return getModulesByConfig(getConfig());
    }

    @NotNull
    public GxConfigSection<String> addModule(String moduleName) {
        // Goes through getConfig, so a config installed by setConfig is the one that receives the
        // module.
        return addModuleForConfig(moduleName, getConfig());
    }

    @Override
    @NotNull
    public GxConfigSection<String> addModuleToObject(@NotNull ObjectId objectId, @NotNull String moduleName) {
        // Also places the object's config in the cache, so it is written at commit.
        return addModuleForConfig(moduleName, getObjectConfig(objectId));
    }

    @NotNull
    private GxConfigSection<String> addModuleForConfig(String moduleName, GxConfig config) {
        return new GxConfigSection<>(config, GxConfigSection.MODULE, moduleName, GxOption.NAME, GxConfigSection.STRING);
    }

    @Override
    @NotNull
    public List<GxConfigSection<String>> getModulesByObject(@NotNull ObjectId objectId) throws GxException {
        // Unlike GxMetadata there is no fallback to the repository-wide config: getObjectConfig
        // never returns null, so an object without a note yields an empty list and gets an empty
        // config cached.
        return getModulesByConfig(getObjectConfig(objectId));
    }

    @NotNull
    private List<GxConfigSection<String>> getModulesByConfig(@Nullable GxConfig config) {
        if (config == null) return Collections.emptyList();
        return config.getSubsections(GxConfigSection.MODULE).stream()
                .map(name -> new GxConfigSection<>(config, GxConfigSection.MODULE, name,
                        GxOption.NAME, GxConfigSection.STRING))
                .collect(Collectors.toList());
    }

    @Override
    @NotNull
    public GxConfigSection<ObjectId> addMappedObject(@NotNull ObjectId source, @NotNull ObjectId target) {
        // The section lives in the source object's config and is keyed by the target id.
        return new GxConfigSection<>(getObjectConfig(source), GxConfigSection.OBJECT, target,
                GxOption.OBJECT_ID, GxConfigSection.OBJECT_ID);
    }

    @Override
    @NotNull
    public List<GxConfigSection<ObjectId>> getMappedObjects(@NotNull ObjectId objectId) throws GxException {
        return getMappedObjectsByConfig(getObjectConfig(objectId));
    }

    @NotNull
    private List<GxConfigSection<ObjectId>> getMappedObjectsByConfig(@Nullable GxConfig config) {
        if (config == null) return Collections.emptyList();
        return config.getSubsections(GxConfigSection.OBJECT).stream()
                .map(name -> new GxConfigSection<>(config, GxConfigSection.OBJECT, GxConfigSection.OBJECT_ID.fromString(name),
                        GxOption.OBJECT_ID, GxConfigSection.OBJECT_ID))
                .collect(Collectors.toList());
    }

    @NotNull
    public GxMetadata commit() throws GxException {
        try {
            return doCommit();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    private GxMetadata doCommit() throws IOException {
        // The config blob and map tree are written first because the root tree needs their ids.
        ObjectId configId = writeConfig();
        ObjectId mapId = writeNoteMap();

        // The root tree holds exactly two entries, config as a file and map as a tree, under the
        // names loadMetadataCommit looks for.
        GxTree tree = GxTree.newEmptyTree();
        tree.addEntry(GxMetadata.CONFIG_ENTRY, FileMode.REGULAR_FILE, configId);
        tree.addEntry(GxMetadata.MAP_ENTRY, FileMode.TREE, mapId);
        ObjectId rootId = tree.write(objectInserter);

        CommitBuilder builder = new CommitBuilder();
        builder.setMessage(DEFAULT_COMMIT_MESSAGE);
        builder.setTreeId(rootId);
        builder.setAuthor(GxVersion.getInstance().getDefaultCommitter());
        builder.setCommitter(GxVersion.getInstance().getDefaultCommitter());
        builder.setEncoding("UTF-8");

        // Without a base the commit has no parents.
        if (base != null) {
            builder.addParentId(base.getCommitId());
        }

        ObjectId newCommitId = objectInserter.insert(builder);

        // A new reader keeps the returned metadata usable after close() on this editor closes its
        // own reader; the caller owns that new reader.
        return new GxMetadata(newCommitId, objectReader.newReader());
    }

    @NotNull
    private ObjectId writeConfig() throws IOException {
        byte[] raw = GxUtil.encode(getConfig().toText());
        return objectInserter.insert(Constants.OBJ_BLOB, raw);
    }

    @NotNull
    private ObjectId writeNoteMap() {
        // Every cached object is written back, changed or not, so a note that was only read is set
        // again from its config's text.
        for (Map.Entry<ObjectId, GxConfig> e : cache.entrySet()) {
            // An empty config, e.g. of an object only looked up, removes the note rather than
            // writing an empty one.
            noteMap.setConfig(e.getKey(), e.getValue().isEmpty() ? null : e.getValue());
        }
        ObjectId newMapId = noteMap.writeTree();
        // Cleared only after the tree is written; later getObjectConfig calls then read from the
        // updated note map, and a second commit with no lookups in between rewrites no notes.
        cache.clear();
        return newMapId;
    }

    @Override
    public void close() {
        // The base metadata and the metadata returned by commit keep their own readers and are not
        // closed here.
        objectReader.close();
        objectInserter.close();
    }
}

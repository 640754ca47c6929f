/*
 * Reads a metadata commit lazily from the repository: its root tree holds a "config" blob with
 * repository-wide settings and a "map" notes tree that attaches a per-object config to object ids.
 * The commit is parsed only when first needed, then the config and the note map are each loaded
 * and cached on their own first access, all through the one reader passed in, which close()
 * releases. Module and mapped-object lists are built as config sections over these configs, and
 * module lookups for an object fall back to the repository-wide config when the object has no
 * note.
 */
package org.tmatesoft.gitx.meta;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.GxUtil;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.config.GxConfigSection;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.ref.GxRefMapping;

public class GxMetadata implements GxRepositoryOptions {

    public static final String CONFIG_ENTRY = "config";
    public static final String MAP_ENTRY = "map";

    public static final String CORE_SECTION = "core";

    @NotNull
    private final ObjectId commitId;

    @NotNull
    private final ObjectReader objectReader;

    /**
     * Lazy caches, null until first filled by getMetadataCommit, getConfig or getObjectMap and
     * never reset afterwards.
     */
    private MetadataCommit metadataCommit;
    private GxConfig config;
    private GxNoteMap objectMap;

    public GxMetadata(@NotNull ObjectId commitId, @NotNull ObjectReader objectReader) {
        this.commitId = commitId;
        this.objectReader = objectReader;
        this.metadataCommit = null;
        this.config = null;
        this.objectMap = null;
    }

    @NotNull
    public ObjectId getCommitId() {
        return commitId;
    }

    @Nullable
    public ObjectId getParentId() {
        return getMetadataCommit().getParentId();
    }

    @NotNull
    private MetadataCommit getMetadataCommit() throws GxException {
        if (this.metadataCommit == null) {
            this.metadataCommit = loadMetadataCommit();
        }
        return metadataCommit;
    }

    @NotNull
    private MetadataCommit loadMetadataCommit() throws GxException {
        // The tree walk is closed by try-with-resources, and any IOException from parsing or
        // walking is rethrown as GxException.
        final RevWalk walk = new RevWalk(objectReader);
        try (TreeWalk tw = new TreeWalk(objectReader)) {
            RevCommit commit = walk.parseCommit(commitId);
            ObjectId treeId = commit.getTree();
            int idx = tw.addTree(treeId);
            // Non-recursive, so only root entries are visited; a "config" or "map" inside a
            // subdirectory is not found.
            tw.setRecursive(false);
            ObjectId configId = null;
            ObjectId mapId = null;
            while (tw.next()) {
                String entryName = tw.getNameString();
                // Names match regardless of case, so if the root holds both "map" and "MAP", the
                // one walked later wins. A missing entry stays null here and is only reported when
                // getConfig or getObjectMap needs it.
                if (CONFIG_ENTRY.equalsIgnoreCase(entryName)) {
                    configId = tw.getObjectId(idx);
                } else if (MAP_ENTRY.equalsIgnoreCase(entryName)) {
                    mapId = tw.getObjectId(idx);
                }
            }
            ObjectId parentId;
            // Only the first parent is kept; a root commit yields a null parent id.
            if (commit.getParentCount() > 0) {
                parentId = commit.getParent(0);
            } else {
                parentId = null;
            }
            return new MetadataCommit(commit.getCommitterIdent(), commit.getFullMessage(), parentId, configId, mapId);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    private ObjectId getConfigId() {
        return getMetadataCommit().getConfigId();
    }

    @NotNull
    ObjectId getObjectMapId() {
        return getMetadataCommit().getObjectMapId();
    }

    /**
     * Equality and hash use only the commit id, so two instances on the same commit are equal
     * whatever reader they hold or whatever they have loaded so far.
     */
    @Override
    public int hashCode() {
        return Objects.hash(commitId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxMetadata that = (GxMetadata) o;
        return Objects.equals(commitId, that.commitId);
    }

    @Override
    public String toString() {
        return "Metadata[" + commitId.name() + "]";
    }

    @Override
    @NotNull
    public List<? extends GxOptions> getModulesByRefs(@NotNull Set<String> refs) throws GxException {
        // Keeps each module whose REF_MAPPING option, or GxRefMapping.EMPTY when it is unset,
        // matches at least one of the given refs, so an empty refs set yields an empty list. The
        // getConfig call here may trigger the first commit and blob loads.
        return getModulesByConfig(getConfig()).stream()
                .filter(moduleMetadata -> refs.stream()
                        .anyMatch(ref -> moduleMetadata.get(GxOption.REF_MAPPING, GxRefMapping.EMPTY).matchesRepositoryRef(ref)))
                .collect(Collectors.toList());
    }

    @NotNull
    private List<GxConfigSection<String>> getModulesByConfig(@Nullable GxConfig config) {
        // Each MODULE subsection name becomes one section bound to the same config, addressed by
        // that name, with NAME as its key option of string type.
        if (config == null) return Collections.emptyList();
        return config.getSubsections(GxConfigSection.MODULE).stream()
                .map(name -> new GxConfigSection<>(config, GxConfigSection.MODULE, name,
                        GxOption.NAME, GxConfigSection.STRING))
                .collect(Collectors.toList());
    }

    @NotNull
    public GxConfig getConfig() throws GxException {
        if (this.config == null) {
            // Throws when the commit has no config entry; the exception comes before the
            // assignment, so the field stays null and the next call tries again.
            this.config = loadConfig(getMetadataCommit().getConfigId());
        }
        return config;
    }

    @NotNull
    private GxConfig loadConfig(ObjectId configId) throws GxException {
        if (configId == null) {
            throw invalidMetadataCommit(CONFIG_ENTRY);
        }
        // The whole blob is loaded and parsed as config text.
        return GxConfig.readText(GxUtil.loadBlob(configId, objectReader), null);
    }

    @NotNull
    private static GxException invalidMetadataCommit(@NotNull String entry) {
        return new GxException("Failed to load '%s' entry of metadata tree", entry);
    }

    @Override
    @NotNull
    public List<GxConfigSection<String>> getModulesByObject(@NotNull ObjectId objectId) {
        // A note for the object takes priority entirely: its modules are returned and the
        // repository-wide ones are not merged in; only an object without a note gets those from
        // getConfig.
        GxConfig objectConfig = getObjectConfig(objectId);
        if (objectConfig != null) {
            return getModulesByConfig(objectConfig);
        }
        return getModulesByConfig(getConfig());
    }

    @Override
    @NotNull
    public List<? extends GxOptions> getMappedObjects(@NotNull ObjectId objectId) throws GxException {
        // No fallback here: an object without a note has no mapped objects.
        return getObjectsByConfig(getObjectConfig(objectId));
    }

    @NotNull
    private List<GxConfigSection<ObjectId>> getObjectsByConfig(@Nullable GxConfig config) {
        if (config == null) return Collections.emptyList();
        // Subsection names are parsed back into object ids, so each returned section is keyed by
        // its target id.
        return config.getSubsections(GxConfigSection.OBJECT).stream()
                .map(name -> new GxConfigSection<>(config, GxConfigSection.OBJECT, GxConfigSection.OBJECT_ID.fromString(name),
                        GxOption.OBJECT_ID, GxConfigSection.OBJECT_ID))
                .collect(Collectors.toList());
    }

    @Nullable
    public GxConfig getObjectConfig(@NotNull ObjectId objectId) throws GxException {
        // Returns null when the object has no note.
        return getObjectMap().getConfig(objectId);
    }

    @NotNull
    public GxNoteMap getObjectMap() throws GxException {
        if (this.objectMap == null) {
            this.objectMap = loadObjectMap(getMetadataCommit().getObjectMapId());
        }
        return objectMap;
    }

    @NotNull
    private GxNoteMap loadObjectMap(ObjectId objectMapId) {
        if (objectMapId == null) {
            throw invalidMetadataCommit(MAP_ENTRY);
        }
        // Opened read-only, so setConfig, setNote or writeTree on the returned map throw.
        return GxNoteMap.loadReadOnly(objectMapId, objectReader);
    }

    @Override
    public void close() {
        // This is the same reader the lazy loads and the read-only note map use.
        objectReader.close();
    }

    /**
     * Snapshot of what loadMetadataCommit extracts; configId and objectMapId are null when the
     * tree lacks that entry, and parentId is null for a root commit.
     */
    private static class MetadataCommit {
        private final PersonIdent committer;
        private final String message;
        private final ObjectId parentId;
        private final ObjectId configId;
        private final ObjectId objectMapId;

        private MetadataCommit(PersonIdent committer, String message, ObjectId parentId, ObjectId configId, ObjectId objectMapId) {
            this.committer = committer;
            this.message = message;
            this.parentId = parentId;
            this.configId = configId;
            this.objectMapId = objectMapId;
        }

        public PersonIdent getCommitter() {
            return committer;
        }

        public String getMessage() {
            return message;
        }

        public ObjectId getParentId() {
            return parentId;
        }

        public ObjectId getConfigId() {
            return configId;
        }

        public ObjectId getObjectMapId() {
            return objectMapId;
        }
    }
}

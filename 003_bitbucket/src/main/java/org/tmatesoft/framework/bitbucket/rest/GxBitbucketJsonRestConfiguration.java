/*
 * Spring component that adds Bitbucket-specific Gson adapters on top of the base REST JSON
 * configuration. The create factory picks an adapter for Ref, Repository and Project values.
 * Writes convert them to Bitbucket REST objects, and reads fill private holder classes by field
 * reflection. Two maps, filled by autowired setters after construction, translate job names into
 * argument classes and query type names into query classes. The scope helpers convert between
 * one-letter scope type codes and their names.
 */
package org.tmatesoft.framework.bitbucket.rest;

import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.label.LabelableVisitor;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.project.ProjectVisitor;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.atlassian.bitbucket.repository.Tag;
import com.atlassian.bitbucket.rest.project.RestProject;
import com.atlassian.bitbucket.rest.repository.RestBranch;
import com.atlassian.bitbucket.rest.repository.RestRef;
import com.atlassian.bitbucket.rest.repository.RestRepository;
import com.atlassian.bitbucket.rest.repository.RestTag;
import com.atlassian.bitbucket.validation.groups.Create;
import com.atlassian.bitbucket.validation.groups.TrustedCreate;
import com.atlassian.bitbucket.validation.groups.TrustedUpdate;
import com.atlassian.bitbucket.validation.groups.Update;
import com.atlassian.bitbucket.watcher.WatchableVisitor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.validation.constraints.Pattern;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;
import org.tmatesoft.framework.job.GxJobRunner;
import org.tmatesoft.framework.query.GxQuery;
import org.tmatesoft.framework.query.GxQueryExecutor;
import org.tmatesoft.framework.rest.GxRestJsonConfiguration;
import org.tmatesoft.framework.scope.GxScopeId;

/**
 * Gson configuration. On write, Bitbucket Ref, Repository and Project values take their REST
 * shapes. On read, they become the local data holders below. It also keeps name-to-class tables for
 * job arguments and query types.
 */
@Component
public class GxBitbucketJsonRestConfiguration
        extends GxRestJsonConfiguration {

    /**
     * Filled by registerJobRunners after construction; until Spring calls it, every lookup returns
     * null.
     */
    private final Map<String, Class<? extends Serializable>> jobArgumentTypes;
    /**
     * Filled by registerQueryExecutors; lookups with no entry fall back to GxQuery.
     */
    private final Map<String, Class<? extends GxQuery>> queryTypes;

    /**
     * Handed to each RepositoryTypeAdapter so written repositories get a project avatar URL.
     */
    private final AvatarService avatarService;

    @Autowired
    public GxBitbucketJsonRestConfiguration(@ComponentImport AvatarService avatarService) {
        this.avatarService = avatarService;

        jobArgumentTypes = new HashMap<>();
        queryTypes = new HashMap<>();
    }

    @Autowired
    public void registerJobRunners(Map<String, GxJobRunner<?, ?>> jobRunners) {
        // Each runner's bean name maps to the Serializable class its job arguments are read into.
        jobRunners.forEach((k, v) -> jobArgumentTypes.put(k, v.getArgumentsType()));
    }

    @Autowired
    public void registerQueryExecutors(Map<String, GxQueryExecutor<?, ?>> queryExecutors) {
        // Each executor's bean name maps to the query class built for that query type.
        queryExecutors.forEach((k, v) -> queryTypes.put(k, v.getQueryType()));
    }

    @NotNull
    protected String getScopeTypeName(int scopeType) {
        // Scope types are character codes: 'P' gives PROJECT, 'R' REPOSITORY and 'G' GLOBAL, and
        // any other code gives UNKNOWN.
        if (scopeType == 'P') return "PROJECT";
        if (scopeType == 'R') return "REPOSITORY";
        if (scopeType == 'G') return "GLOBAL";
        return "UNKNOWN";
    }

    protected int getScopeType(@NotNull String scopeTypeName) {
        // Reverses getScopeTypeName by first letter, so "REPOSITORY" gives 'R'. Only the first
        // character counts, so "RANDOM" also gives 'R', and an empty name gives the UNKNOWN
        // scope's type.
        return scopeTypeName.length() > 0 ? scopeTypeName.charAt(0) : GxScopeId.UNKNOWN.getType();
    }

    protected Class<? extends Serializable> getJobArgumentsType(String jobName) {
        // Returns null for a job name that has no registered runner.
        return jobArgumentTypes.get(jobName);
    }

    protected Class<? extends GxQuery> getQueryType(String queryType) {
        // An unregistered query type reads as the plain GxQuery class instead of failing with
        // null.
        return queryTypes.getOrDefault(queryType, GxQuery.class);
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<?> rawType = type.getRawType();
        // RefObject, RepositoryObject and ProjectObject are excluded so that the fromJson calls
        // inside the adapters fall through to super.create instead of re-entering these adapters.
        // nullSafe writes null as JSON null and reads JSON null back as null.
        if (Ref.class.isAssignableFrom(rawType) && rawType != RefObject.class) {
            // Ref is tested first, then Repository, then Project, so a class implementing more
            // than one of these gets the first matching adapter.
            return (TypeAdapter<T>) new RefTypeAdapter(gson).nullSafe();
        } else
        if (Repository.class.isAssignableFrom(rawType) && rawType != RepositoryObject.class) {
            return (TypeAdapter<T>) new RepositoryTypeAdapter(gson, avatarService).nullSafe();
        } else
        if (Project.class.isAssignableFrom(rawType) && rawType != ProjectObject.class) {
            return (TypeAdapter<T>) new ProjectTypeAdapter(gson).nullSafe();
        } else {
            // All other types, including the three holder classes, use the base configuration's
            // adapters.
            return super.create(gson, type);
        }
    }

    /**
     * Writes any Ref in its Bitbucket REST form and reads one back as a RefObject.
     */
    private static class RefTypeAdapter
            extends TypeAdapter<Ref> {

        private final Gson gson;

        public RefTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, Ref value) {
            // Branch is tested before Tag and before the generic case so each keeps its own REST
            // fields; any other Ref, including a commit ref, is written as a plain RestRef.
            if (value instanceof Branch) gson.toJson(new RestBranch((Branch) value), RestBranch.class, out); else
            if (value instanceof Tag) gson.toJson(new RestTag((Tag) value), RestTag.class, out); else
            gson.toJson(new RestRef(value), RestRef.class, out);
        }

        @Override
        public Ref read(JsonReader in) throws IOException {
            // The read type differs from the written one: a branch or tag read back is a
            // RefObject, not a Branch or Tag. Gson's reflective reader skips JSON keys with no
            // matching field.
            return gson.fromJson(in, RefObject.class);
        }

    }

    private static class RepositoryTypeAdapter
            extends TypeAdapter<Repository> {

        private final Gson gson;
        private final AvatarService avatarService;

        public RepositoryTypeAdapter(Gson gson, AvatarService avatarService) {
            this.gson = gson;
            this.avatarService = avatarService;
        }

        @Override
        public void write(JsonWriter out, Repository value) {
            // RestRepository copies the repository and its project; only the project's avatar URL
            // is replaced below.
            RestRepository restRepository = new RestRepository(value);

            AvatarRequest avatarRequest = new AvatarRequest(true, 64, true);
            String avatarUrl = avatarService.getUrlForProject(value.getProject(), avatarRequest);

            // Only path, query and fragment are kept, so scheme, host and port are dropped and the
            // written URL is relative to the server root. An empty query or fragment is left out,
            // so no bare '?' or '#' is appended.
            URI uri = UriComponentsBuilder
                    .fromUriString(avatarUrl)
                    .build()
                    .toUri();
            StringBuilder uriStringBuilder = new StringBuilder();
            uriStringBuilder.append(uri.getPath());
            if (uri.getQuery() != null && !uri.getQuery().isEmpty()) {
                uriStringBuilder.append('?').append(uri.getQuery());
            }
            if (uri.getFragment() != null && !uri.getFragment().isEmpty()) {
                uriStringBuilder.append('#').append(uri.getFragment());
            }

            restRepository.getProject().setAvatarUrl(uriStringBuilder.toString());

            // The explicit RestRepository class makes Gson use the adapter for that class rather
            // than look one up from the runtime type.
            gson.toJson(restRepository, RestRepository.class, out);
        }

        @Override
        public Repository read(JsonReader in) throws IOException {
            return gson.fromJson(in, RepositoryObject.class);
        }

    }

    private static class ProjectTypeAdapter
            extends TypeAdapter<Project> {

        private final Gson gson;

        public ProjectTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, Project value) {
            // Projects need no URL rewriting, so the REST copy is written as is.
            gson.toJson(new RestProject(value), RestProject.class, out);
        }

        @Override
        public Project read(JsonReader in) throws IOException {
            return gson.fromJson(in, ProjectObject.class);
        }

    }

    /**
     * Gson fills these fields by name, so each field name has to match its JSON key.
     */
    private static class RefObject
            implements Ref {

        private String latestCommit;
        private String displayId;
        private String id;
        /**
         * Gson reads this as a StandardRefType, so only names of that enum map to a constant.
         */
        private StandardRefType type;

        @Nonnull
        public String getLatestCommit() {
            return latestCommit;
        }

        @Nonnull
        public String getDisplayId() {
            return displayId;
        }

        @Nonnull
        public String getId() {
            return id;
        }

        @Nonnull
        public StandardRefType getType() {
            return type;
        }

        @Override
        public String toString() {
            return "RefObject{" +
                    "latestCommit='" + latestCommit + '\'' +
                    ", displayId='" + displayId + '\'' +
                    ", id='" + id + '\'' +
                    ", type=" + type +
                    '}';
        }

    }

    /**
     * Project holder filled by Gson reflection from a RestProject-shaped object.
     */
    private static class ProjectObject
            implements Project, Serializable {

        private String description;
        private int id;
        /**
         * public is a Java keyword, so the field takes another name and SerializedName binds it to
         * the "public" key.
         */
        @SerializedName("public") private boolean isPublic;
        private String key;
        private String name;
        private String namespace;
        private ProjectType type;

        public String getDescription() {
            return description;
        }

        public int getId() {
            return id;
        }

        public boolean isPublic() {
            return isPublic;
        }

        /**
         * These Bean Validation constraints apply only when a validator checks this object under
         * the named groups, and Gson does not run them while reading. The trusted groups also
         * allow a leading '~' in the key.
         */
        @Pattern.List({
                @Pattern(regexp = "[a-zA-Z][a-zA-Z0-9_\\-]*", groups = {Create.class, Update.class}, message = "{com.atlassian.bitbucket.validation.project.key.pattern.message}"),
                @Pattern(regexp = "~?[a-zA-Z][a-zA-Z0-9_\\-]*", groups = {TrustedCreate.class, TrustedUpdate.class},
                        message = "{com.atlassian.bitbucket.validation.project.key.trusted.pattern.message}")
        })
        public String getKey() {
            return key;
        }

        /**
         * A name starting with '~' fails only under the Create and Update groups.
         */
        @Pattern(regexp = "^[^~].*", groups = {Create.class, Update.class}, message = "{com.atlassian.bitbucket.validation.project.name.pattern.message}")
        public String getName() {
            return name;
        }

        @Pattern(regexp = "[a-zA-Z0-9_\\-]*", message = "{com.atlassian.bitbucket.validation.project.namespace.pattern.message}")
        public String getNamespace() {
            return namespace;
        }

        @Nonnull
        public ProjectType getType() {
            return type;
        }

        public <T> T accept(@Nonnull ProjectVisitor<T> projectVisitor) {
            return null;
        }

        @Override
        public String toString() {
            return "ProjectObject{" +
                    "description='" + description + '\'' +
                    ", id=" + id +
                    ", isPublic=" + isPublic +
                    ", key='" + key + '\'' +
                    ", name='" + name + '\'' +
                    ", namespace='" + namespace + '\'' +
                    ", type=" + type +
                    '}';
        }

    }

    /**
     * Repository holder filled by Gson reflection; fields missing from the JSON keep their Java
     * defaults, null or false.
     */
    private static class RepositoryObject
            implements Repository, Serializable {

        private String hierarchyId;
        private int id;
        private String name;
        /**
         * Declared as ProjectObject, which the create factory excludes, so the nested project is
         * read by reflection and does not go through ProjectTypeAdapter.
         */
        private ProjectObject project;
        private String scmId;
        private String slug;
        private State state;
        private String statusMessage;

        private boolean fork;
        private boolean forkable;
        /**
         * Same keyword mapping as in ProjectObject.
         */
        @SerializedName("public") private boolean isPublic;
        private String description;
        private boolean archived;
        private boolean remote;
        private boolean readOnly;

        private boolean local;
        private boolean offline;

        @Nonnull
        public String getHierarchyId() {
            return hierarchyId;
        }

        public int getId() {
            return id;
        }

        @Nonnull
        public String getName() {
            return name;
        }

        @Nullable
        public Repository getOrigin() {
            // The origin of a fork is not read from JSON, so this returns null even when fork is
            // true.
            return null;
        }

        @Nonnull
        public Project getProject() {
            return project;
        }

        @Nonnull
        public String getScmId() {
            return scmId;
        }

        @Nonnull
        public String getSlug() {
            return slug;
        }

        @Nonnull
        public State getState() {
            return state;
        }

        @Nonnull
        public String getStatusMessage() {
            return statusMessage;
        }

        public boolean isFork() {
            return fork;
        }

        public boolean isForkable() {
            return forkable;
        }

        public boolean isPublic() {
            return isPublic;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        public boolean isArchived() {
            return archived;
        }

        public boolean isRemote() {
            return remote;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isLocal() {
            return local;
        }

        public boolean isOffline() {
            return offline;
        }

        public <T> T accept(@Nonnull LabelableVisitor<T> labelableVisitor) {
            return null;
        }

        public <T> T accept(@Nonnull WatchableVisitor<T> watchableVisitor) {
            return null;
        }

        /**
         * Includes every field, with the project shown through ProjectObject.toString.
         */
        @Override
        public String toString() {
            return "RepositoryObject{" +
                    "hierarchyId='" + hierarchyId + '\'' +
                    ", id=" + id +
                    ", name='" + name + '\'' +
                    ", project=" + project +
                    ", scmId='" + scmId + '\'' +
                    ", slug='" + slug + '\'' +
                    ", state=" + state +
                    ", statusMessage='" + statusMessage + '\'' +
                    ", fork=" + fork +
                    ", forkable=" + forkable +
                    ", isPublic=" + isPublic +
                    ", description='" + description + '\'' +
                    ", archived=" + archived +
                    ", remote=" + remote +
                    ", readOnly=" + readOnly +
                    ", local=" + local +
                    ", offline=" + offline +
                    '}';
        }

    }

}

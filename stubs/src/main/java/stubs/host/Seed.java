// Stands in for the Bitbucket host: its users, projects and repositories (ProjectService, RepositoryService).
package stubs.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.atlassian.bitbucket.avatar.CacheableAvatarSupplier;
import com.atlassian.bitbucket.event.project.ProjectAvatarUpdatedEvent;
import com.atlassian.bitbucket.event.project.ProjectModifiedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryModifiedEvent;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host's users, projects and repositories, read from a JSON seed file (see
 * {@code stubs/seed.json}). Its changes to a project or repository give the event the host
 * publishes for them; the values in an event are copies, so the old value stays as it was.
 */
public class Seed implements ProjectService {

    public static class User implements ApplicationUser {
        int id;
        String name;
        /** Granted permissions: {@code ADMIN}, {@code PROJECT_ADMIN:KEY}, {@code REPO_ADMIN:KEY/slug}. */
        List<String> permissions = new ArrayList<>();

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getSlug() {
            return name;
        }

        public String getName() {
            return name;
        }

        public List<String> getPermissions() {
            return permissions;
        }
    }

    /** What a project and a repository share: an id, a name and a description, none of them public. */
    abstract static class Entity<T extends Entity<T>> implements Cloneable {
        int id;
        String name;
        String description;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isPublic() {
            return false;
        }

        /** A copy to change, so that the value in an earlier event stays as it was. */
        @SuppressWarnings("unchecked")
        T copy() {
            try {
                return (T) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Project extends Entity<Project> implements com.atlassian.bitbucket.project.Project {
        String key;
        long avatarTimestamp;

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public ProjectType getType() {
            return ProjectType.NORMAL;
        }
    }

    public static class Repository extends Entity<Repository> implements com.atlassian.bitbucket.repository.Repository {
        /** The project's key in the seed file. */
        @SerializedName("project")
        String projectKey;
        transient Project project;
        String slug;

        @Override
        public String getSlug() {
            return slug;
        }

        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public State getState() {
            return State.AVAILABLE;
        }

        @Override
        public String getStatusMessage() {
            return "Available";
        }
    }

    private List<User> users = new ArrayList<>();
    private List<Project> projects = new ArrayList<>();
    private List<Repository> repositories = new ArrayList<>();

    @NotNull
    public static Seed read(@NotNull Path file) throws IOException {
        Seed seed;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, Seed.class);
        }
        for (Repository repository : seed.repositories) {
            repository.project = seed.find(seed.projects, p -> p.key.equals(repository.projectKey));
        }
        return seed;
    }

    @Nullable
    public synchronized User getUser(@Nullable String name) {
        return find(users, u -> u.name.equals(name));
    }

    @Nullable
    public synchronized User getUser(int id) {
        return find(users, u -> u.id == id);
    }

    /** The repositories the host holds now. */
    @NotNull
    public synchronized List<Repository> getRepositories() {
        return new ArrayList<>(repositories);
    }

    @Nullable
    @Override
    public synchronized Project getById(int id) {
        return find(projects, p -> p.id == id);
    }

    @Nullable
    @Override
    public synchronized Project getByKey(String key) {
        return find(projects, p -> p.key.equalsIgnoreCase(key));
    }

    /** Every user sees every project, so this never throws {@code AuthorisationException}. */
    @Override
    public synchronized CacheableAvatarSupplier getAvatar(int projectId, int size) {
        long timestamp = getById(projectId).avatarTimestamp;
        return () -> timestamp;
    }

    /** The host's {@code RepositoryService}, over this seed's repositories. */
    @NotNull
    public RepositoryService getRepositoryService() {
        return new RepositoryService() {
            @Nullable
            @Override
            public Repository getById(int id) {
                synchronized (Seed.this) {
                    return find(repositories, r -> r.id == id);
                }
            }

            @Nullable
            @Override
            public Repository getBySlug(String projectKey, String slug) {
                return Seed.this.getBySlug(projectKey, slug);
            }
        };
    }

    @Nullable
    private synchronized Repository getBySlug(String projectKey, String slug) {
        return find(repositories, r -> r.project.key.equalsIgnoreCase(projectKey) && r.slug.equalsIgnoreCase(slug));
    }

    /** Renames a project or changes its description (null: unchanged); null when there is no such project. */
    @Nullable
    public synchronized ProjectModifiedEvent updateProject(String key, @Nullable String name, @Nullable String description) {
        Project old = getByKey(key);
        if (old == null) {
            return null;
        }
        Project project = old.copy();
        project.name = name == null ? old.name : name;
        project.description = description == null ? old.description : description;
        replace(old, project);
        return new ProjectModifiedEvent(old, project);
    }

    /** Gives a project a new avatar; null when there is no such project. */
    @Nullable
    public synchronized ProjectAvatarUpdatedEvent updateProjectAvatar(String key) {
        Project old = getByKey(key);
        if (old == null) {
            return null;
        }
        Project project = old.copy();
        project.avatarTimestamp = System.currentTimeMillis();
        replace(old, project);
        return new ProjectAvatarUpdatedEvent(project);
    }

    /**
     * Renames a repository, changes its description or moves it to another project (null:
     * unchanged); null when there is no such repository or project.
     */
    @Nullable
    public synchronized RepositoryModifiedEvent updateRepository(String projectKey, String slug, @Nullable String name,
                                                                 @Nullable String description, @Nullable String newProjectKey) {
        Repository old = getBySlug(projectKey, slug);
        if (old == null) {
            return null;
        }
        Project project = newProjectKey == null ? old.project : getByKey(newProjectKey);
        if (project == null) {
            return null;
        }
        Repository repository = old.copy();
        repository.name = name == null ? old.name : name;
        repository.description = description == null ? old.description : description;
        repository.project = project;
        repositories.set(repositories.indexOf(old), repository);
        return new RepositoryModifiedEvent(old, repository);
    }

    /** Deletes a repository; null when there is no such repository. */
    @Nullable
    public synchronized RepositoryDeletedEvent deleteRepository(String projectKey, String slug) {
        Repository repository = getBySlug(projectKey, slug);
        return repository != null && repositories.remove(repository) ? new RepositoryDeletedEvent(repository) : null;
    }

    private void replace(Project old, Project project) {
        projects.set(projects.indexOf(old), project);
        for (int i = 0; i < repositories.size(); i++) {
            if (repositories.get(i).project == old) {
                Repository repository = repositories.get(i).copy();
                repository.project = project;
                repositories.set(i, repository);
            }
        }
    }

    @Nullable
    private <T> T find(List<T> values, Predicate<T> filter) {
        return values.stream().filter(filter).findFirst().orElse(null);
    }
}

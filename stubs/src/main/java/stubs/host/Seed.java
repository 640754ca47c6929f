package stubs.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the Bitbucket host: its users, projects and repositories, read from a JSON seed file
 * (see {@code stubs/seed.json}).
 */
public class Seed {

    public static class User {
        int id;
        String name;
        String displayName;
        String email;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName == null ? name : displayName;
        }

        public String getEmailAddress() {
            return email;
        }
    }

    public static class Project {
        int id;
        String key;
        String name;
        String description;
    }

    public static class Repository {
        int id;
        /** The key of the repository's project. */
        String project;
        String slug;
        String name;
        String description;
    }

    List<User> users = new ArrayList<>();
    List<Project> projects = new ArrayList<>();
    List<Repository> repositories = new ArrayList<>();

    @NotNull
    public static Seed read(@NotNull Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Seed.class);
        }
    }

    @Nullable
    public User getUser(@Nullable String name) {
        return users.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
    }
}

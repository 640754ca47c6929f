// Stands in for the Bitbucket host's StorageService: the host's home folder, with a bare git repository per repository.
package stubs.host.service;

import java.nio.file.Files;
import java.nio.file.Path;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.server.StorageService;

import org.jetbrains.annotations.NotNull;

/**
 * The home folder holds the node's files (logs under {@code log}); its {@code shared/data} folder
 * holds the data shared by the cluster, and in it {@code repositories/<id>} the bare git repository
 * of each repository.
 */
public class HostStorageService implements StorageService {

    private final Path home;

    public HostStorageService(@NotNull Path home) {
        this.home = home.toAbsolutePath();
    }

    @Override
    public Path getHomeDir() {
        return home;
    }

    @Override
    public Path getDataDir() {
        return home.resolve("shared").resolve("data");
    }

    @NotNull
    public Path getRepositoryDir(@NotNull Repository repository) {
        return getDataDir().resolve("repositories").resolve(Integer.toString(repository.getId()));
    }

    /** Makes the repository's folder with {@code git init --bare}, unless it is there. */
    public void createRepository(@NotNull Repository repository) {
        Path directory = getRepositoryDir(repository);
        if (Files.isDirectory(directory)) {
            return;
        }
        if (HostGitCommandBuilderFactory.git(Path.of("."), "init", "--quiet", "--bare", directory.toString()) == null) {
            throw new IllegalStateException("git init failed: " + directory);
        }
    }
}

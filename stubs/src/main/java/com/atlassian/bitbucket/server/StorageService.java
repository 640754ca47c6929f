// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.server.StorageService.
package com.atlassian.bitbucket.server;

import java.nio.file.Path;

/**
 * The host's directories.
 */
public interface StorageService {

    Path getHomeDir();

    Path getDataDir();
}

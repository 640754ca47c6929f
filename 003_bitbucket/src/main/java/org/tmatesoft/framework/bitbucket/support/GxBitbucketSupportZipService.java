/*
 * Keeps support zips on disk under the Bitbucket data directory, one subdirectory per scope, each
 * "<name>.zip" paired with a "<name>.info" properties file that records its name, time and size.
 * writeSupportZip returns a stream whose close writes the .info file and then prunes the directory
 * to the five newest entries. getSupportZips lists a scope by reading its .info files, newest
 * first, and readSupportZip streams the zip named by one of those entries. The .info files act as
 * the index, so a zip is listed only after its stream has been closed.
 */
package org.tmatesoft.framework.bitbucket.support;

import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketAppInfo;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.support.GxSupportZipInfo;
import org.tmatesoft.framework.support.GxSupportZipService;
import org.tmatesoft.util.GxFileUtil;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.gitx.error.GxException;

@Component
public class GxBitbucketSupportZipService extends GxSupportZipService {

    private static final Logger log = LoggerFactory.getLogger(GxBitbucketSupportZipService.class);

    private final GxBitbucketAppInfo appInfo;
    private final StorageService storageService;

    @Autowired
    public GxBitbucketSupportZipService(GxBitbucketAppInfo appInfo,
                                        @ComponentImport StorageService storageService) {
        this.appInfo = appInfo;
        this.storageService = storageService;
    }

    @Override
    public GxSupportZipInfo[] getSupportZips(GxScopeId scope) {
        // Filled as the listing proceeds; if reading stops on an error, the entries gathered so
        // far are still returned.
        List<GxSupportZipInfo> infos = new ArrayList<>();
        Path directory = getSupportZipsDirectory(scope);
        try {
            if (!Files.isDirectory(directory)) {
                // A scope that has never had a zip written has no directory and yields an empty
                // array rather than an error.
                return new GxSupportZipInfo[0];
            }
            PathMatcher matcher = directory.getFileSystem().getPathMatcher("glob:**/*.info");
            // Depth 1 keeps the walk inside the scope directory, and the directory itself is
            // dropped by the regular-file filter.
            // The walk's stream holds the directory open until it is closed.
            try (Stream<Path> paths = Files.walk(directory, 1)) {
                paths
                    .filter(Files::isRegularFile)
                    .filter(matcher::matches)
                    .sorted(Comparator.<Path>comparingLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path)
                                    .to(TimeUnit.MILLISECONDS);
                        } catch (IOException e) {
                            log.error("error reading support zip file attributes", e);
                            return 0L;
                        }
                    }).reversed())
                    .forEach(path -> {
                        // A read or parse failure on one .info file leaves the lambda as an
                        // unchecked exception and lands in the outer catch, which ends the listing
                        // at that file.
                        try (Reader reader = new InputStreamReader(Files.newInputStream(path), GxUtil.DEFAULT_ENCODING)) {
                            Properties properties = new Properties();
                            properties.load(reader);
                            infos.add(fromProperties(scope, properties));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
            }
        } catch (Throwable th) {
            log.error("error reading support zips list", th);
        }
        return infos.toArray(new GxSupportZipInfo[0]);
    }

    @Override
    public void readSupportZip(GxSupportZipInfo info, OutputStream os) {
        // The zip path is rebuilt from the entry's scope and name, so it lies beside the .info it
        // was listed from; a missing or unreadable file surfaces as a GxException.
        Path filePath = getSupportZipsDirectory(info.getScope()).resolve(info.getName() + ".zip");
        try (InputStream is = new BufferedInputStream(Files.newInputStream(filePath))) {
            GxUtil.copy(is, os);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    public Path getSupportZipsHome() {
        // Resolves to "<data dir>/<properties namespace>/support", the root shared by every scope.
        return storageService.getDataDir().resolve(appInfo.getPropertiesNamespace()).resolve("support");
    }

    public Path getSupportZipsPath(GxScopeId scope) {
        // The scope's string form, lowercased, is used as a path relative to the support home.
        return Paths.get(scope.toString().toLowerCase());
    }

    private Path getSupportZipsDirectory(GxScopeId scope) {
        return getSupportZipsHome().resolve(getSupportZipsPath(scope));
    }

    /**
     * Both files are created or truncated under the given name, so reusing a name replaces the
     * earlier zip; the caller must close the returned stream, because only close writes the .info
     * file and prunes old zips.
     */
    public OutputStream writeSupportZip(GxScopeId scopeId, String name) throws IOException {
        Path directory = getSupportZipsDirectory(scopeId);
        Path zipFile = directory.resolve(name + ".zip");
        Path infoFile = zipFile.resolveSibling(name + ".info");
        Files.createDirectories(zipFile.getParent());
        return new BufferedOutputStream(Files.newOutputStream(zipFile)) {
            @Override
            public void close() throws IOException {
                // Closing the buffered stream first flushes the remaining bytes, so the size read
                // next is the full zip size, and the recorded time is the moment of closing.
                super.close();
                Properties properties = toProperties(name, System.currentTimeMillis(), Files.size(zipFile));
                try (Writer w = new OutputStreamWriter(Files.newOutputStream(infoFile), GxUtil.DEFAULT_ENCODING)) {
                    properties.store(w, null);
                }
                // Pruning runs after the new .info exists, so the new zip counts among the five
                // kept; a pruning failure is dropped so the write still succeeds, while a failure
                // to write the .info reaches the caller.
                try {
                    deleteOldZips(directory);
                } catch (IOException e) {
                    //ignore
                }
            }
        };
    }

    /**
     * Age is judged by each .info file's modification time, newest first, and everything after the
     * first five is removed; with seven .info files the two oldest pairs are deleted.
     */
    private void deleteOldZips(Path directory) throws IOException {
        PathMatcher matcher = directory.getFileSystem().getPathMatcher("glob:**/*.info");
        // keeps only the five newest support zips
        try (Stream<Path> paths = Files.list(directory)) {
            paths
                .filter(Files::isRegularFile)
                .filter(matcher::matches)
                .sorted(Comparator.<Path>comparingLong(path -> {
                    try {
                        return Files.getLastModifiedTime(path)
                                .to(TimeUnit.MILLISECONDS);
                    } catch (IOException e) {
                        log.error("error reading zip file attributes", e);
                        return 0L;
                    }
                }).reversed())
                .skip(5)
                .forEach(path -> {
                    // Strips the text after the last dot, e.g. "a.b.info" gives "a.b"; the glob
                    // guarantees a dot is present.
                    String name = path.getFileName().toString().substring(0, path.getFileName().toString().lastIndexOf('.'));
                    // The zip and its .info are deleted in separate attempts, so a failure on one
                    // is logged and the other is still tried.
                    try {
                        Files.deleteIfExists(path.resolveSibling(name + ".zip"));
                    } catch (IOException e) {
                        log.error("error deleting old support zip file", e);
                    }
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        log.error("error deleting old support zip file", e);
                    }
                });
        }
    }

    /**
     * Removes the scope's whole directory, zips and .info files alike; a scope without a directory
     * is left as is.
     */
    public void deleteAll(GxScopeId scope) {
        Path directory = getSupportZipsDirectory(scope);
        try {
            if (Files.exists(directory)) {
                GxFileUtil.deleteRecursively(directory);
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Missing keys default to "", which Long.parseLong rejects, so an incomplete .info file raises
     * a GxException just as a non-numeric value does.
     */
    private GxSupportZipInfo fromProperties(GxScopeId scope, Properties properties) {
        String name = properties.getProperty("name", "");
        String sizeStr = properties.getProperty("size", "");
        String timeStr = properties.getProperty("time", "");
        try {
            return new GxSupportZipInfo(scope, name, Long.parseLong(timeStr), Long.parseLong(sizeStr));
        } catch (NumberFormatException nfe) {
            throw GxException.wrap(nfe);
        }
    }

    /**
     * Writes the same three keys that fromProperties reads, with the numbers as decimal strings.
     */
    private Properties toProperties(String name, long time, long size) {
        Properties properties = new Properties();
        properties.setProperty("name", name);
        properties.setProperty("time", Long.toString(time));
        properties.setProperty("size", Long.toString(size));
        return properties;
    }
}

/*
 * Routes the plugin's own logging into per-log and per-scope files under the host's home directory
 * and to the console, and serves those files back by name. start() subscribes to the jobs topic,
 * registers a listener on the host logger and attaches three sifting appenders to the plugin's
 * loggers; stop() releases them before delegating. Levels come from computeLogLevel, which reads
 * the per-scope log level setting unless the host logger is at DEBUG or finer. A successful
 * settings edit or a host level change resets the affected scope levels, so later events are
 * filtered with the new value.
 */
package org.tmatesoft.framework.bitbucket.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.sift.MDCBasedDiscriminator;
import ch.qos.logback.classic.sift.SiftingAppender;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.util.Duration;

import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOService;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketAppInfo;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketTopicService;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketJobRecord;
import org.tmatesoft.framework.job.GxJobStatus;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.settings.GxSettings;
import org.tmatesoft.framework.settings.GxSettingsService;
import org.tmatesoft.framework.settings.GxStandardSettingsKeys;
import org.tmatesoft.util.GxUtil;

@Component
public class GxBitbucketLogService extends GxLogService<Level> implements TopicListener<GxBitbucketJobRecord> {

    /**
     * Appended to the properties namespace to name the system property read once in the
     * constructor, so the console minimum stays fixed for this instance.
     */
    private static final String CONSOLE_LOG_LEVEL_PROPERTY = ".consoleLogLevel";
    private static final String CONSOLE_LOG_LEVEL_DEFAULT_VALUE = "WARN";

    private static final String ROOT_LOGGER_PACKAGE = "org.tmatesoft";

    /**
     * Watched by HostLevelListener; setting it to DEBUG, TRACE or ALL forces TRACE for every
     * scope.
     */
    private static final String HOST_ROOT_LOGGER = "com.atlassian.bitbucket";

    /**
     * Pseudo log name, listed after the real files and served from the storage dump rather than
     * from disk.
     */
    private static final String STORAGE_LOG_NAME = "storage.dump";

    private final GxBitbucketAppInfo appInfo;
    private final GxBitbucketTopicService topicService;
    private final GxBitbucketAOService aoService;
    private final StorageService storageService;
    private final GxSettingsService settingsService;
    private final Level consoleLogLevel;

    /**
     * Set by start() and cleared by stop(), so stop() releases only what start() registered.
     */
    private String subscriberId;
    private HostLevelListener hostLevelListener;

    @Autowired
    public GxBitbucketLogService(GxBitbucketAppInfo appInfo,
                                 GxBitbucketTopicService topicService,
                                 GxSettingsService settingsService,
                                 GxBitbucketAOService aoService,
                                 @ComponentImport StorageService storageService) {
        this.appInfo = appInfo;
        this.topicService = topicService;
        this.aoService = aoService;
        this.storageService = storageService;
        this.settingsService = settingsService;
        this.hostLevelListener = new HostLevelListener(HOST_ROOT_LOGGER);
        this.consoleLogLevel = Level.valueOf(System.getProperty(appInfo.getPropertiesNamespace() + CONSOLE_LOG_LEVEL_PROPERTY,
                CONSOLE_LOG_LEVEL_DEFAULT_VALUE));
    }

    @NotNull
    @Override
    public Collection<String> getLogNames() {
        // Collects regular files at any depth as sorted paths relative to the log directory, e.g.
        // ns/ns-sync.1.log.gz; an unreadable or missing directory leaves only the storage entry.
        final Collection<String> logNames = new ArrayList<>();
        try {
            final Path baseDir = getBaseLogsDirectory();
            Files.walk(baseDir, Integer.MAX_VALUE)
                    .filter((Files::isRegularFile))
                    .map(baseDir::relativize)
                    .map(Path::toString)
                    .sorted()
                    .forEach(logNames::add);
        } catch (IOException ignore) {
        }
        logNames.add(STORAGE_LOG_NAME);
        return logNames;
    }

    @Override
    public void writeLog(@NotNull String logName, @NotNull Writer out) throws IOException {
        if (STORAGE_LOG_NAME.equals(logName)) {
            aoService.dumpStorage(out);
        } else {
            char[] buffer = new char[8192];
            final Path baseDir = getBaseLogsDirectory().normalize();
            final Path file = baseDir.resolve(logName).normalize();
            // A name that normalizes to the directory itself or to a path outside it, such as
            // ../other.txt, is rejected.
            if (file.equals(baseDir) || !file.startsWith(baseDir)) {
                throw new IOException("Unknown log: " + logName);
            }
            final InputStream is;
            // Rolled archives end in .gz and are decompressed here, so callers get plain text for
            // current and archived logs alike.
            if (logName.endsWith(".gz")) {
                final InputStream fileStream = Files.newInputStream(file);
                try {
                    is = new GZIPInputStream(fileStream);
                } catch (IOException e) {
                    // A bad gzip header fails here, before the reader below would close the file.
                    fileStream.close();
                    throw e;
                }
            } else {
                is = Files.newInputStream(file);
            }
            // Decodes with the same encoding the appender encoders write in and copies until read
            // returns -1; closing the reader also closes the file stream.
            try (final Reader reader = new BufferedReader(new InputStreamReader(is, GxUtil.DEFAULT_ENCODING))) {
                int read;
                while ((read = reader.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    @Override
    public void start() {
        super.start();
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        hostLevelListener = new HostLevelListener(HOST_ROOT_LOGGER);
        // The listener and the topic subscription are in place before the appenders are attached,
        // so level changes arriving once logging is live already reset scope levels.
        context.addListener(hostLevelListener);
        subscriberId = topicService.getJobsTopic().subscribe(this);

        // The file and console appenders share this discriminator: each distinct MDC log value
        // gets its own child appender, and events without one go under other.
        final MDCBasedDiscriminator discriminator = new MDCBasedDiscriminator();
        discriminator.setKey("log");
        discriminator.setDefaultValue("other");
        discriminator.start();

        final SiftingAppender fileAppender = new SiftingAppender();
        fileAppender.setContext(context);
        // No cap on children and a timeout of about a hundred years keep each child open for the
        // life of the context instead of closing it as idle.
        fileAppender.setMaxAppenderCount(Integer.MAX_VALUE);
        fileAppender.setDiscriminator(discriminator);
        fileAppender.setAppenderFactory(new GxFileAppenderFactory(this::getLogLevel, this::getBaseLogPath));
        fileAppender.setTimeout(Duration.buildByDays(36500));
        fileAppender.start();

        // The scope appender sifts on its own MDC key, scope-log, so file children and scope
        // children are created and cached independently.
        final MDCBasedDiscriminator scopeDiscriminator = new MDCBasedDiscriminator();
        scopeDiscriminator.setKey("scope-log");
        scopeDiscriminator.setDefaultValue("other-" + GxScopeId.GLOBAL.encoded());
        scopeDiscriminator.start();

        final SiftingAppender scopeAppender = new SiftingAppender();
        scopeAppender.setContext(context);
        scopeAppender.setMaxAppenderCount(Integer.MAX_VALUE);
        scopeAppender.setDiscriminator(scopeDiscriminator);
        scopeAppender.setAppenderFactory(new GxScopeFileAppenderFactory(this::getLogLevel, this::getBaseScopeLogPath));
        scopeAppender.setTimeout(Duration.buildByDays(36500));
        scopeAppender.start();

        final SiftingAppender consoleAppender = new SiftingAppender();
        consoleAppender.setContext(context);
        consoleAppender.setDiscriminator(discriminator);
        // Console children filter with the larger of the scope level and consoleLogLevel.
        consoleAppender.setAppenderFactory(new GxConsoleAppenderFactory(this::getLogLevel, consoleLogLevel));
        consoleAppender.setMaxAppenderCount(Integer.MAX_VALUE);
        consoleAppender.setTimeout(Duration.buildByDays(36500));
        consoleAppender.start();

        // Level ALL lets every event reach the appenders, whose filters apply the per-scope level;
        // additivity off keeps plugin events out of the host's appenders, and detaching first
        // drops anything attached earlier.
        getLoggers().forEach(logger -> {
            logger.setLevel(Level.ALL);
            logger.setAdditive(false);
            logger.detachAndStopAllAppenders();
            logger.addAppender(fileAppender);
            logger.addAppender(scopeAppender);
            logger.addAppender(consoleAppender);
        });
        LoggerFactory.getLogger(ROOT_LOGGER_PACKAGE).info("log service started (" + computeLogLevel(GxScopeId.GLOBAL) + ")");
    }

    @Override
    public void onMessage(@Nonnull MessageEvent<GxBitbucketJobRecord> messageEvent) {
        final GxBitbucketJobRecord record = messageEvent.getMessage();
        // An edit on a 'P' or 'G' scope resets every scope; an edit on any other scope resets at
        // most the 'R' scope equal to it.
        if ("edit-settings".equals(record.getName())
                && record.getStatus() == GxJobStatus.SUCCESS) {
            final GxScopeId scope = record.getScope();
            resetLogLevels(s -> scope.getType() == 'P'
                    || scope.getType() == 'G'
                    || (s.getType() == 'R' && scope.equals(s)));
        }
    }

    @Override
    public void stop() {
        if (subscriberId != null) {
            topicService.getJobsTopic().unsubscribe(subscriberId);
            subscriberId = null;
        }
        if (hostLevelListener != null) {
            final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            context.removeListener(hostLevelListener);
            hostLevelListener = null;
        }
        // Only appenders are removed; the ALL level and disabled additivity from start() stay on
        // both loggers.
        getLoggers().forEach(Logger::detachAndStopAllAppenders);
        super.stop();
    }

    @Override
    protected Level computeLogLevel(GxScopeId scope) {
        if (GxScopeId.UNKNOWN.equals(scope)) {
            return computeLogLevel(GxScopeId.GLOBAL);
        }
        // A host level of DEBUG, TRACE or ALL passes this test and yields TRACE everywhere; INFO
        // fails it because DEBUG is below INFO, and a null level falls through to settings.
        if (hostLevelListener != null && hostLevelListener.getLevel() != null
                && Level.DEBUG.isGreaterOrEqual(hostLevelListener.getLevel())) {
            return Level.TRACE;
        }
        if (settingsService != null) {
            final GxSettings settings = settingsService.loadSettings(scope);
            final org.slf4j.event.Level level = settingsService.getSetting(settings, GxStandardSettingsKeys.LOG_LEVEL);
            // The slf4j level from settings maps to the logback level of the same name.
            return Level.valueOf(level.name());
        } else {
            return Level.INFO;
        }
    }

    private List<Logger> getLoggers() {
        final ArrayList<Logger> loggers = new ArrayList<>();
        loggers.add((Logger) LoggerFactory.getLogger(appInfo.getPropertiesNamespace()));
        loggers.add((Logger) LoggerFactory.getLogger(ROOT_LOGGER_PACKAGE));
        return loggers;
    }

    public Path getBaseLogsDirectory() {
        return storageService.getHomeDir().resolve("log");
    }

    private Path getNodeLogsDirectory() {
        return getBaseLogsDirectory();
    }

    /**
     * Runs on the logging thread while a child appender is built, so the MDC log value at that
     * moment picks the file; blank or missing becomes other. Example: namespace ns and log sync
     * give log/ns/ns-sync.
     */
    private Path getBaseLogPath() {
        final String mdcLogValue = MDC.get("log");
        final String prefix = appInfo.getPropertiesNamespace();
        return getNodeLogsDirectory()
                .resolve(prefix)
                .resolve(prefix + '-' + ((mdcLogValue == null || mdcLogValue.trim().isEmpty()) ? "other" : mdcLogValue));
    }

    private Path getBaseScopeLogPath() {
        final String mdcScopeValue = MDC.get("scope");
        final String mdcLogValue = MDC.get("log");

        // -1 marks a missing or non-numeric scope, which, like any negative number, falls back to
        // the global scope.
        long encoded = -1;
        if (mdcScopeValue != null) {
            try {
                encoded = Long.parseLong(mdcScopeValue);
            } catch (NumberFormatException ignore) {
            }
        }

        final GxScopeId scopeId;
        if (encoded < 0) {
            scopeId = GxScopeId.GLOBAL;
        } else {
            scopeId = GxScopeId.of(encoded);
        }

        final String prefix = appInfo.getPropertiesNamespace();
        // Puts a directory named by the scope's lowercase string form between the namespace folder
        // and the file.
        return getNodeLogsDirectory()
                .resolve(prefix)
                .resolve(scopeId.toString().toLowerCase())
                .resolve(prefix + '-' + ((mdcLogValue == null || mdcLogValue.trim().isEmpty()) ? "other" : mdcLogValue));
    }

    /**
     * Tracks the current level of one named logger. It starts from the level set directly on that
     * logger, which is null when none is set; a change drops every cached scope level.
     */
    private class HostLevelListener implements LoggerContextListener {

        private final String loggerName;
        private Level level;

        public HostLevelListener(String loggerName) {
            this.loggerName = loggerName;
            this.level = ((Logger) LoggerFactory.getLogger(loggerName)).getLevel();
        }

        public Level getLevel() {
            return level;
        }

        /**
         * Keeps this listener registered across a logger context reset.
         */
        @Override
        public boolean isResetResistant() {
            return true;
        }

        @Override
        public void onStart(LoggerContext context) {
        }

        @Override
        public void onReset(LoggerContext context) {
        }

        @Override
        public void onStop(LoggerContext context) {
        }

        @Override
        public void onLevelChange(Logger logger, Level level) {
            // Level changes on any other logger are ignored.
            if (loggerName.equals(logger.getName())) {
                this.level = level;
                resetLogLevels(scope -> true);
            }
        }

    }

}

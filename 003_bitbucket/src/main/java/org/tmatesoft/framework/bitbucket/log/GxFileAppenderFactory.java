/*
 * Builds size-rolled file appenders whose location is taken from a path supplier at build time
 * rather than from the sifting key. Appenders are cached by that path, so different keys resolving
 * to the same path share one file appender. Each file rolls at 10MB into up to three gzipped
 * archives, which the log service can list and read back.
 */
package org.tmatesoft.framework.bitbucket.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

class GxFileAppenderFactory extends GxLogAppenderFactory {

    private final Supplier<Path> logPathProvider;
    /**
     * Guarded by its own monitor in buildAppender, since sifting may create children from several
     * logging threads.
     */
    private final Map<Path, Appender<ILoggingEvent>> appenders;

    public GxFileAppenderFactory(Function<String, Level> levelProvider, Supplier<Path> logPathProvider) {
        super(levelProvider);
        this.logPathProvider = logPathProvider;
        this.appenders = new HashMap<>();
    }

    @Override
    protected String getLogFormat() {
        return "[%.-1level] %d [%thread] [%mdc{scope-name}:%mdc{qualifier}] %msg %ex\n";
    }

    @Override
    public Appender<ILoggingEvent> buildAppender(Context context, String keyValue) {
        // The path is read from the supplier inside the lock and reused as the cache key, so the
        // key and the file that createAppender opens match.
        synchronized (appenders) {
            final Path baseLogPath = logPathProvider.get();
            // A cached appender that was stopped, e.g. when its key timed out, is built again.
            return appenders.compute(baseLogPath, (path, appender) ->
                    appender != null && appender.isStarted() ? appender : createAppender(context));
        }
    }

    private Appender<ILoggingEvent> createAppender(Context context) {
        final Path baseLogPath = logPathProvider.get();

        // For base path log/ns/ns-sync the live file is ns-sync.log and archives are
        // ns-sync.1.log.gz through ns-sync.3.log.gz; logback compresses on rollover because the
        // pattern ends in .gz.
        final String logPath = baseLogPath.resolveSibling(baseLogPath.getFileName() + ".log").toString();
        final String logPathPattern = baseLogPath.resolveSibling(baseLogPath.getFileName() + ".%i.log.gz").toString();

        final RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setName(baseLogPath.getFileName().toString());
        appender.setContext(context);
        appender.setFile(logPath);

        final SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<>();
        triggerPolicy.setMaxFileSize(FileSize.valueOf("10MB"));
        triggerPolicy.setContext(context);
        triggerPolicy.start();
        appender.setTriggeringPolicy(triggerPolicy);

        // A window of 1 to 3 keeps at most three archives; on each roll the oldest is dropped and
        // the others shift up one index.
        final FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(3);
        rollingPolicy.setFileNamePattern(logPathPattern);
        rollingPolicy.setContext(context);
        rollingPolicy.setParent(appender);
        rollingPolicy.start();
        appender.setRollingPolicy(rollingPolicy);

        configureAppender(appender);
        appender.start();

        return appender;
    }
}

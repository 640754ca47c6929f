/*
 * Builds console child appenders for a sifting appender, filtering each event by the larger of its
 * scope's level and a fixed minimum. The format includes the log key and scope name, since all
 * logs share one console.
 */
package org.tmatesoft.framework.bitbucket.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.Context;

import java.util.function.Function;

class GxConsoleAppenderFactory extends GxLogAppenderFactory {

    public GxConsoleAppenderFactory(Function<String, Level> levelProvider, Level minimalLevel) {
        // Raises the scope level to the minimum when lower: scope DEBUG with minimum WARN filters
        // at WARN, while scope ERROR stays at ERROR.
        super(key -> {
            final Level l = levelProvider.apply(key);
            if (l.isGreaterOrEqual(minimalLevel)) {
                return l;
            } else {
                return minimalLevel;
            }
        });
    }

    @Override
    protected String getLogFormat() {
        return "[%.-1level] %d [%mdc{log}] [%thread] [%mdc{scope-name}:%mdc{qualifier}] %msg %ex\n";
    }

    @Override
    public Appender<ILoggingEvent> buildAppender(Context context, String keyValue) {
        final ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
        appender.setContext(context);
        appender.setImmediateFlush(true);
        appender.setName("console");
        configureAppender(appender);
        appender.start();
        return appender;
    }

}

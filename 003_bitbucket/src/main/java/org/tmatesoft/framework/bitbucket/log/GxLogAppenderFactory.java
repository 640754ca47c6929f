/*
 * Shared base for the sifting child factories, giving each built appender an encoder in the
 * project's default encoding and a per-scope level filter. Subclasses supply the pattern and
 * create the appender, then call configureAppender before starting it.
 */
package org.tmatesoft.framework.bitbucket.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.sift.AppenderFactory;
import ch.qos.logback.core.spi.FilterReply;

import java.util.function.Function;

import org.slf4j.MDC;
import org.tmatesoft.util.GxUtil;

public abstract class GxLogAppenderFactory implements AppenderFactory<ILoggingEvent> {

    private final Function<String, Level> levelProvider;

    protected GxLogAppenderFactory(Function<String, Level> levelProvider) {
        this.levelProvider = levelProvider;
    }

    protected abstract String getLogFormat();

    protected void configureAppender(OutputStreamAppender<ILoggingEvent> appender) {
        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(appender.getContext());
        encoder.setCharset(GxUtil.DEFAULT_ENCODING);
        encoder.setPattern(getLogFormat());
        encoder.start();

        appender.setEncoder(encoder);

        final Filter<ILoggingEvent> levelFilter = new Filter<ILoggingEvent>() {
            @Override
            public FilterReply decide(ILoggingEvent event) {
                final Level eventLevel = event.getLevel();
                // The level is looked up on every event from the MDC scope of the logging thread,
                // which may be null, so level resets take effect without rebuilding appenders.
                // Example: scope level INFO denies a DEBUG event and passes WARN on to later
                // filters.
                final Level scopeLevel = levelProvider.apply(MDC.get("scope"));
                return eventLevel.isGreaterOrEqual(scopeLevel) ? FilterReply.NEUTRAL : FilterReply.DENY;
            }
        };
        levelFilter.setContext(appender.getContext());
        levelFilter.start();
        appender.addFilter(levelFilter);
    }


}

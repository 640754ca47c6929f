/*
 * Spring component that gives out SLF4J loggers named under the app's properties namespace and
 * sets their levels through Logback. The default logger uses the namespace itself, and each scope
 * logger uses namespace + "." + scope. Because Logback names are hierarchical, a level set with
 * setDefaultLogLevel also reaches scope loggers that have no level of their own.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

import ch.qos.logback.classic.LoggerContext;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.scheduler.FwLogger;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.IFwLoggerFactory;

@Component
public class FwBitbucketLoggerFactory implements IFwLoggerFactory {

    private final FwLogger defaultLogger;

    private final IFwBitbucketAppInfo appInfo;

    @Autowired
    public FwBitbucketLoggerFactory(IFwBitbucketAppInfo appInfo) {
        defaultLogger = new FwLogger(LoggerFactory.getLogger(appInfo.getPropertiesNamespace()));
        this.appInfo = appInfo;
    }

    @Override
    public FwLogger getLogger(FwScope scope) {
        // For namespace "tmatesoft" and a scope whose toString is "S", the name is "tmatesoft.S".
        // setLogLevel builds the same name, so the two methods address the same logger.
        String loggerName = appInfo.getPropertiesNamespace() + "." + scope.toString();
        return new FwLogger(LoggerFactory.getLogger(loggerName));
    }

    @Override
    public void setLogLevel(FwScope scope, Level level) {
        // The cast requires Logback as the SLF4J binding; any other binding throws
        // ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        String loggerName = appInfo.getPropertiesNamespace() + "." + scope.toString();
        context
                .getLogger(loggerName)
                .setLevel(ch.qos.logback.classic.Level.valueOf(level.name()));
    }

    @Override
    public FwLogger getDefaultLogger() {
        return defaultLogger;
    }

    @Override
    public void setDefaultLogLevel(Level level) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context
                .getLogger(appInfo.getPropertiesNamespace())
                .setLevel(ch.qos.logback.classic.Level.valueOf(level.name()));
    }
}

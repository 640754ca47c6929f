/*
 * Same rolling file appenders as its parent, with a pattern that drops the scope name because each
 * scope already has its own directory.
 */
package org.tmatesoft.framework.bitbucket.log;

import ch.qos.logback.classic.Level;

import java.nio.file.Path;
import java.util.function.Function;
import java.util.function.Supplier;

class GxScopeFileAppenderFactory extends GxFileAppenderFactory {

    public GxScopeFileAppenderFactory(Function<String, Level> levelProvider, Supplier<Path> logPathProvider) {
        super(levelProvider, logPathProvider);
    }

    @Override
    protected String getLogFormat() {
        return "[%.-1level] %d [%mdc{log}] [%thread] [%mdc{qualifier}] %msg %ex\n";
    }

}

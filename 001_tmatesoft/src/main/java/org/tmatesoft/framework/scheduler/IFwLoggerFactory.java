/*
 * Hands out loggers, either per scope or a default one, and sets log levels per scope or by
 * default.
 */
package org.tmatesoft.framework.scheduler;

import org.slf4j.event.Level;

public interface IFwLoggerFactory {
    FwLogger getDefaultLogger();

    FwLogger getLogger(FwScope scope);

    void setLogLevel(FwScope scope, Level level);

    void setDefaultLogLevel(Level level);
}

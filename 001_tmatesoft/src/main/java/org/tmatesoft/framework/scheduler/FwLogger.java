package org.tmatesoft.framework.scheduler;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Thin wrapper over an slf4j logger; messages use String.format placeholders such as %s. Levels
 * are set on the underlying logger, this class does no filtering of its own.
 */
public class FwLogger {

    private final Logger logger;

    public FwLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * The message is formatted only when arguments are given, so a text holding '%' logs as is.
     */
    public void log(Level level, String message, Object... args) {
        if (!isEnabled(level)) {
            return;
        }
        log(level, args == null || args.length == 0 ? message : String.format(message, args), (Throwable) null);
    }

    /**
     * Logs the throwable's message with its stack trace.
     */
    public void log(Level level, Throwable th) {
        if (isEnabled(level)) {
            log(level, String.valueOf(th), th);
        }
    }

    private boolean isEnabled(Level level) {
        switch (level) {
            case ERROR: return logger.isErrorEnabled();
            case WARN: return logger.isWarnEnabled();
            case INFO: return logger.isInfoEnabled();
            case DEBUG: return logger.isDebugEnabled();
            default: return logger.isTraceEnabled();
        }
    }

    private void log(Level level, String text, Throwable th) {
        switch (level) {
            case ERROR: logger.error(text, th); break;
            case WARN: logger.warn(text, th); break;
            case INFO: logger.info(text, th); break;
            case DEBUG: logger.debug(text, th); break;
            default: logger.trace(text, th); break;
        }
    }
}

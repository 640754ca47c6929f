/*
 * Shared data keys with their names and defaults: REST connection settings with a fresh settings
 * object, log level defaulting to INFO, and scope state, which passes its type explicitly and has
 * no default.
 */
package org.tmatesoft.framework.scheduler.data;

import org.slf4j.event.Level;
import org.tmatesoft.framework.scheduler.IFwScopeState;
import org.tmatesoft.framework.scheduler.rest.FwRestConnectionSettings;

public class FwCommonDataKeys {
    public static final FwDataKey<FwRestConnectionSettings> REST_CONNECTION_SETTINGS = new FwDataKey<>(
            "restConnectionSettings", new FwRestConnectionSettings()
    );
    public static final FwDataKey<Level> LOG_LEVEL = new FwDataKey<>(
            "logLevel", Level.INFO
    );
    public static final FwDataKey<IFwScopeState> SCOPE_STATE = new FwDataKey<>(
            "state", IFwScopeState.class, null
    );
}

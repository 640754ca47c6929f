package org.tmatesoft.framework.settings;

import org.slf4j.event.Level;
import org.tmatesoft.framework.scheduler.data.FwCommonDataKeys;
import org.tmatesoft.framework.scheduler.data.FwDataKey;

/**
 * The settings the framework itself reads.
 */
public final class GxStandardSettingsKeys {

    public static final FwDataKey<Level> LOG_LEVEL = FwCommonDataKeys.LOG_LEVEL;
    public static final FwDataKey<GxConnectionSettings> CONNECTION_SETTINGS = new FwDataKey<>("connectionSettings", new GxConnectionSettings());
    /**
     * The user jobs run as; -1 is no user, so jobs run with the scope's admin permission.
     */
    public static final FwDataKey<Integer> USER_ID = new FwDataKey<>("userId", -1);

    private GxStandardSettingsKeys() {
    }
}

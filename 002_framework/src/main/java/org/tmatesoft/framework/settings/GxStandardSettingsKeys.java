package org.tmatesoft.framework.settings;

import org.slf4j.event.Level;

/**
 * The settings the framework itself reads.
 */
public final class GxStandardSettingsKeys {

    public static final GxSettingsKey<Level> LOG_LEVEL = new GxSettingsKey<>("logLevel", Level.class, Level.INFO);
    public static final GxSettingsKey<GxConnectionSettings> CONNECTION_SETTINGS = new GxSettingsKey<>("connectionSettings", GxConnectionSettings.class, new GxConnectionSettings());
    /**
     * The user jobs run as; -1 is no user, so jobs run with the scope's admin permission.
     */
    public static final GxSettingsKey<Integer> USER_ID = new GxSettingsKey<>("userId", Integer.class, -1);

    private GxStandardSettingsKeys() {
    }
}

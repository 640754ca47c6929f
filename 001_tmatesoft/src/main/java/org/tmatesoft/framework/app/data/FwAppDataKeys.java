/*
 * Declares the app's typed data keys with their defaults, plus the set of keys persisted at each
 * scope level. The static block fills the three sets once at class load, and FwAppDataProvider
 * returns one of them per scope type.
 */
package org.tmatesoft.framework.app.data;

import java.util.Collection;
import java.util.HashSet;

import org.tmatesoft.framework.scheduler.data.FwCommonDataKeys;
import org.tmatesoft.framework.scheduler.data.FwDataKey;

public class FwAppDataKeys {

    public static final FwDataKey<String> CONFIG =
            new FwDataKey<>("config", "");

    public static final FwDataKey<Boolean> PROJECT_OPTION =
            new FwDataKey<>("projectOption", true);

    public static final FwDataKey<Boolean> REPOSITORY_OPTION =
            new FwDataKey<>("repositoryOption", false);

    /**
     * These are public mutable sets shared by every caller. The root set keeps the REST connection
     * settings and log level; the project and repository sets each keep config, their own option
     * and the log level.
     */
    public static final Collection<FwDataKey<?>> ROOT_PERSISTENT_KEYS = new HashSet<>();
    public static final Collection<FwDataKey<?>> PROJECT_PERSISTENT_KEYS = new HashSet<>();
    public static final Collection<FwDataKey<?>> REPOSITORY_PERSISTENT_KEYS = new HashSet<>();

    static {

        ROOT_PERSISTENT_KEYS.add(FwCommonDataKeys.REST_CONNECTION_SETTINGS);
        ROOT_PERSISTENT_KEYS.add(FwCommonDataKeys.LOG_LEVEL);

        PROJECT_PERSISTENT_KEYS.add(CONFIG);
        PROJECT_PERSISTENT_KEYS.add(PROJECT_OPTION);
        PROJECT_PERSISTENT_KEYS.add(FwCommonDataKeys.LOG_LEVEL);

        REPOSITORY_PERSISTENT_KEYS.add(CONFIG);
        REPOSITORY_PERSISTENT_KEYS.add(REPOSITORY_OPTION);
        REPOSITORY_PERSISTENT_KEYS.add(FwCommonDataKeys.LOG_LEVEL);

    }

}

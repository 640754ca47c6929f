/*
 * Registers an id with a callback to run when its schedule times out; NONE keeps nothing and never
 * calls back.
 */
package org.tmatesoft.framework.scheduler;

import java.util.function.Consumer;

public interface IFwScheduleTimeoutHandler {
    IFwScheduleTimeoutHandler NONE = new IFwScheduleTimeoutHandler() {
        @Override
        public <T> void trackScheduleTimeout(T id, Consumer<T> onTimeout) {
        }
    };

    <T> void trackScheduleTimeout(T id, Consumer<T> onTimeout);
}

/*
 * Base for message dispatchers that keep a set of listeners guarded by that set's own lock.
 * Subclasses implement both reportEvent variants and call fireEvent to deliver a message to every
 * listener registered at that moment. stop clears all listeners, while start does nothing here.
 */
package org.tmatesoft.framework.scheduler.message;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.event.Level;
import org.tmatesoft.framework.scheduler.FwLogger;

public abstract class FwScheduleMessageDispatcher {

    /**
     * A HashSet, so adding the same listener twice registers it once, and removing it once
     * unregisters it.
     */
    private final Collection<IFwScheduleMessageListener> listeners;
    private final FwLogger logger;

    protected FwScheduleMessageDispatcher(FwLogger logger) {
        this.logger = logger;
        listeners = new HashSet<>();
    }

    public void addListener(IFwScheduleMessageListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(IFwScheduleMessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {}

    public void stop() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public abstract void reportEvent(FwScheduleMessage message);
    public abstract void reportEvent(FwScheduleMessage message, long timeout);

    protected void fireEvent(FwScheduleMessage event) {
        Collection<IFwScheduleMessageListener> ls;
        synchronized (listeners) {
            // The listeners are copied under the lock and called outside it, so a listener may add
            // or remove listeners while being called without a ConcurrentModificationException.
            ls = new HashSet<>(listeners);
        }
        for (IFwScheduleMessageListener l : ls) {
            try {
                l.onMessage(event);
            } catch (Throwable th) {
                logger.log(Level.ERROR, th);
            }
        }
    }

}

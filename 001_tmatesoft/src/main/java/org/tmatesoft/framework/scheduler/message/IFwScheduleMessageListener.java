/*
 * Callback that fireEvent calls with each message it dispatches.
 */
package org.tmatesoft.framework.scheduler.message;

public interface IFwScheduleMessageListener {
    void onMessage(FwScheduleMessage message);
}

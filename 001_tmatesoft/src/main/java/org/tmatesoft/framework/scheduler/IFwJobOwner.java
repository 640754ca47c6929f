/*
 * Exposes a descriptor and logger factory, and accepts storage updates and new jobs.
 */
package org.tmatesoft.framework.scheduler;

public interface IFwJobOwner {

    FwJobDescriptor getDescriptor();

    IFwLoggerFactory getLoggerFactory();

    void update(FwScheduleStorageUpdate update);

    void schedule(FwJobDescriptor job);

}

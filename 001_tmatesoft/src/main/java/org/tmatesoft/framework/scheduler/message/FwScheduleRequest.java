package org.tmatesoft.framework.scheduler.message;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;

/**
 * Message that asks for the job in the descriptor to be scheduled.
 */
public class FwScheduleRequest extends FwScheduleJobMessage {

    public FwScheduleRequest(FwJobDescriptor jobDescriptor) {
        super(Type.SCHEDULE_REQUEST, jobDescriptor);
    }

}

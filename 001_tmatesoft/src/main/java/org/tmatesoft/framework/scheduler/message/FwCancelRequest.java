/*
 * Schedule message of type CANCEL_REQUEST; the job descriptor it concerns is passed to the base
 * message.
 */
package org.tmatesoft.framework.scheduler.message;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;

public class FwCancelRequest extends FwScheduleJobMessage {

    public FwCancelRequest(FwJobDescriptor jobDescriptor) {
        super(Type.CANCEL_REQUEST, jobDescriptor);
    }

}

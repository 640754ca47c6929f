/*
 * Schedule message of type JOB_CHANGED; the descriptor of the changed job is passed to the base
 * message.
 */
package org.tmatesoft.framework.scheduler.message;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;

public class FwJobChangedMessage extends FwScheduleJobMessage {

    public FwJobChangedMessage(FwJobDescriptor descriptor) {
        super(Type.JOB_CHANGED, descriptor);
    }

}

/*
 * Schedule message of type FETCH_AND_RUN_REQUEST that carries no job descriptor.
 */
package org.tmatesoft.framework.scheduler.message;

public class FwFetchAndRunRequest extends FwScheduleMessage {

    public FwFetchAndRunRequest() {
        super(Type.FETCH_AND_RUN_REQUEST);
    }

}

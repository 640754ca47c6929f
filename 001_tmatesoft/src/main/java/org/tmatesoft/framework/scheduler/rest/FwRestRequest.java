/*
 * Serializable pairing of connection settings with a job descriptor, read and written as JSON by
 * FwRestJsonCodec.
 */
package org.tmatesoft.framework.scheduler.rest;

import java.io.Serializable;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;

public class FwRestRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    private FwRestConnectionSettings settings;
    /**
     * Both fields are set only in the constructor and have no setters, so a request keeps the
     * values it was created with.
     */
    private FwJobDescriptor request;

    public FwRestRequest(FwRestConnectionSettings settings, FwJobDescriptor request) {
        this.settings = settings;
        this.request = request;
    }

    public FwRestConnectionSettings getSettings() {
        return settings;
    }

    public FwJobDescriptor getRequest() {
        return request;
    }
}

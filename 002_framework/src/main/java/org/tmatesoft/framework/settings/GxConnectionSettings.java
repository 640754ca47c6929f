package org.tmatesoft.framework.settings;

import org.tmatesoft.framework.scheduler.rest.FwRestConnectionSettings;

/**
 * How a client polls the query service: the REST connection settings of the Fw framework. Read by
 * Gson: members missing from the JSON keep the defaults.
 */
public class GxConnectionSettings extends FwRestConnectionSettings {

    private static final long serialVersionUID = 1L;
}

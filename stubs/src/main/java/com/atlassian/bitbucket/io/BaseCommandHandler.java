// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.io.BaseCommandHandler.
package com.atlassian.bitbucket.io;

import com.atlassian.utils.process.ProcessException;

/**
 * Base of the handlers the host's command runner feeds. The stand-in host keeps no idle
 * watchdog, so resetting it does nothing.
 */
public abstract class BaseCommandHandler {

    public void complete() throws ProcessException {
    }

    public void resetWatchdog() {
    }
}

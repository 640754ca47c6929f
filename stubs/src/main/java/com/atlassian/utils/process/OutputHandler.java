// Stands in for the Bitbucket host's API type com.atlassian.utils.process.OutputHandler.
package com.atlassian.utils.process;

import java.io.InputStream;

/**
 * Consumes a stream of a process.
 */
public interface OutputHandler {

    void process(InputStream output) throws ProcessException;

    void complete() throws ProcessException;
}

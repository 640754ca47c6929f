// Stands in for the Bitbucket host's API type com.atlassian.utils.process.ProcessException.
package com.atlassian.utils.process;

/**
 * A process or its handlers failed.
 */
public class ProcessException extends Exception {

    public ProcessException(Throwable cause) {
        super(cause);
    }
}

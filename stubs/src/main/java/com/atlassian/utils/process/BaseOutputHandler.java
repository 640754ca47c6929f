// Stands in for the Bitbucket host's API type com.atlassian.utils.process.BaseOutputHandler.
package com.atlassian.utils.process;

/**
 * Base of output handlers: there is nothing to finish unless a subclass says so.
 */
public abstract class BaseOutputHandler implements OutputHandler {

    @Override
    public void complete() throws ProcessException {
    }
}

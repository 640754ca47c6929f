// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.CommandInputHandler.
package com.atlassian.bitbucket.scm;

import java.io.OutputStream;

/**
 * Writes a command's standard input.
 */
public interface CommandInputHandler {

    void process(OutputStream input);
}

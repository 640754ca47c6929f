// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.CommandErrorHandler.
package com.atlassian.bitbucket.scm;

import com.atlassian.utils.process.OutputHandler;

/**
 * Reads a command's standard error.
 */
public interface CommandErrorHandler extends OutputHandler {
}

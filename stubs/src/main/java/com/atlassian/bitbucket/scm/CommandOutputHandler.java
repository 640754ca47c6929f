// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.CommandOutputHandler.
package com.atlassian.bitbucket.scm;

import com.atlassian.utils.process.OutputHandler;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a command's standard output and makes its result.
 */
public interface CommandOutputHandler<T> extends OutputHandler {

    @Nullable
    T getOutput();
}

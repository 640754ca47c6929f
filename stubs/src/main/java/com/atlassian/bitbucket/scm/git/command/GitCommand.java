// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.git.command.GitCommand.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.scm.Command;

/**
 * A built git command.
 */
public interface GitCommand<T> extends Command<T> {
}

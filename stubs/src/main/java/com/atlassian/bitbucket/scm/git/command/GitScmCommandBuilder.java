// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.scm.CommandErrorHandler;
import com.atlassian.bitbucket.scm.CommandExitHandler;
import com.atlassian.bitbucket.scm.CommandInputHandler;
import com.atlassian.bitbucket.scm.CommandOutputHandler;

/**
 * Builds one git command line.
 */
public interface GitScmCommandBuilder {

    GitScmCommandBuilder command(String command);

    GitScmCommandBuilder argument(String argument);

    /**
     * Adds a {@code -c name=value} before the command.
     */
    GitScmCommandBuilder withConfiguration(String name, String value);

    GitScmCommandBuilder withEnvironment(String name, String value);

    GitScmCommandBuilder inputHandler(CommandInputHandler handler);

    GitScmCommandBuilder errorHandler(CommandErrorHandler handler);

    GitScmCommandBuilder exitHandler(CommandExitHandler handler);

    <T> GitCommand<T> build(CommandOutputHandler<T> outputHandler);
}

// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.repository.Repository;

/**
 * Makes git command builders that run in a repository.
 */
public interface GitCommandBuilderFactory {

    GitScmCommandBuilder builder(Repository repository);
}

/*
 * Spring component that creates a GxBitbucketGitCommand for any URL GxBitbucketUrl accepts,
 * passing on the security, repository and git command builder services it receives. supports only
 * checks the URL's form. Whether the repository exists is found out later, when the command's
 * start looks it up.
 */
package org.tmatesoft.framework.bitbucket.cmdline;

import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.util.GxBitbucketUrl;
import org.tmatesoft.git.cmdline.GxGitCommand;
import org.tmatesoft.git.cmdline.GxGitCommandFactory;
import org.tmatesoft.git.util.GxInvalidUrlException;
import org.tmatesoft.git.util.GxUrl;

@Component
public class GxBitbucketGitCommandFactory implements GxGitCommandFactory {
  @NotNull
  private final SecurityService securityService;
  @NotNull
  private final GitCommandBuilderFactory commandBuilderFactory;
  @NotNull
  private final RepositoryService repositoryService;

  @Autowired
  public GxBitbucketGitCommandFactory(@ComponentImport @NotNull SecurityService securityService,
                                      @ComponentImport @NotNull RepositoryService repositoryService,
                                      @ComponentImport @NotNull GitCommandBuilderFactory commandBuilderFactory) {
    this.securityService = securityService;
    this.commandBuilderFactory = commandBuilderFactory;
    this.repositoryService = repositoryService;
  }

  @Override
  public boolean supports(@NotNull GxUrl url) {
    return GxBitbucketUrl.isValidUrl(url);
  }

  @NotNull
  @Override
  public GxGitCommand createGitCommand(@NotNull GxUrl url) {
    if (!supports(url)) {
      throw new GxInvalidUrlException(url.toString());
    }
    return new GxBitbucketGitCommand(securityService, commandBuilderFactory, repositoryService, url);
  }
}

/*
 * Spring component that builds GxBitbucketScopeService from the host's repository and project
 * services, taken with @ComponentImport, and the plug-in's own GxBitbucketAOService.
 */
package org.tmatesoft.framework.app;

import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOService;
import org.tmatesoft.framework.bitbucket.scope.GxBitbucketScopeService;

@Component
public class GxAppScopeService extends GxBitbucketScopeService {

    @Autowired
    public GxAppScopeService(@ComponentImport RepositoryService repositoryService,
                             @ComponentImport ProjectService projectService,
                             GxBitbucketAOService aoService) {
        super(repositoryService, projectService, aoService);
    }

}

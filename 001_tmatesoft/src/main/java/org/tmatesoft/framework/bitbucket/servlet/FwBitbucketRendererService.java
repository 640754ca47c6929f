/*
 * Renders the settings page for one scope into a given Appendable through a Soy template. The REST
 * connection settings are always read from the root scope's stored data, whatever the requested
 * scope. They are wrapped with the scope into a REST request, and that request is embedded in the
 * page as JSON. The scope id is resolved to its Bitbucket project and repository, and these are
 * handed to the template together with the REST base path and app info. The JSON codec and data
 * provider are taken from the scheduler app once, at construction.
 */
package org.tmatesoft.framework.bitbucket.servlet;

import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketSchedulerApp;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScope;
import org.tmatesoft.framework.bitbucket.scheduler.IFwBitbucketAppInfo;
import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.IFwDataProvider;
import org.tmatesoft.framework.scheduler.data.FwCommonDataKeys;
import org.tmatesoft.framework.scheduler.data.FwData;
import org.tmatesoft.framework.scheduler.json.FwJsonCodec;
import org.tmatesoft.framework.scheduler.rest.FwRestConnectionSettings;
import org.tmatesoft.framework.scheduler.rest.FwRestRequest;

@Component
public class FwBitbucketRendererService {

  private final SoyTemplateRenderer soyTemplateRenderer;
  private final NavBuilder navBuilder;
  private final FwJsonCodec<FwData> jsonCodec;
  private final IFwDataProvider<FwData> dataProvider;

  private final RepositoryService repositoryService;
  private final ProjectService projectService;

  private final IFwBitbucketAppInfo appInfo;

  @Autowired
  public FwBitbucketRendererService(@ComponentImport SoyTemplateRenderer soyTemplateRenderer,
                                    @ComponentImport NavBuilder navBuilder,
                                    @ComponentImport RepositoryService repositoryService,
                                    @ComponentImport ProjectService projectService,
                                    IFwBitbucketAppInfo appInfo,
                                    FwBitbucketSchedulerApp schedulerService) {
    this.soyTemplateRenderer = soyTemplateRenderer;
    this.navBuilder = navBuilder;
    this.repositoryService = repositoryService;
    this.projectService = projectService;
    this.appInfo = appInfo;
    // Only the codec and the data provider are kept from the scheduler app; the app object itself
    // is not stored.
    this.jsonCodec = schedulerService.getJsonCodec();
    this.dataProvider = schedulerService.getDataProvider();
  }

  public void renderScopeSettingsPage(FwScope scope, Appendable appendable) {
    FwJobDescriptor descriptor = FwJobDescriptor.builder()
        .setScope(scope)
        .build();
    // Settings come from the ROOT scope even for a project or repository page, so every scope's
    // page shares one set of connection settings.
    FwData fwData = dataProvider.loadData(FwBitbucketScope.ROOT).getData();
    FwRestConnectionSettings settings = fwData.get(FwCommonDataKeys.REST_CONNECTION_SETTINGS);
    FwRestRequest request = new FwRestRequest(settings, descriptor);

    Project project;
    Repository repository;

    // The scope id is a long narrowed to int for the Bitbucket lookups; an unknown id leaves
    // project or repository null, and a scope of any other type (such as ROOT) gets neither.
    if (scope.getType() == FwBitbucketScope.Type.PROJECT) {
      project = projectService.getById((int) scope.getId());
      repository = null;
    } else if (scope.getType() == FwBitbucketScope.Type.REPOSITORY) {
      repository = repositoryService.getById((int) scope.getId());
      project = repository != null
          ? repository.getProject()
          : null;
    } else {
      project = null;
      repository = null;
    }

    Map<String, Object> templateArguments = new HashMap<>();

    templateArguments.put("rest", requestToJsonString(request));

    // For example, if buildRelative() returned "/bb" and the servlet path were "app", the template
    // would receive "/bb/rest/app/1.0/scheduler".
    templateArguments.put("restPath", navBuilder.buildRelative() + "/rest/" + appInfo.getServletPath() + "/1.0/scheduler");
    templateArguments.put("appInfo", appInfo);
    templateArguments.put("scope", scope);

    // Keys are added only for resolved objects, so the template sees them as absent rather than
    // null.
    if (project != null) {
        templateArguments.put("project", project);
    }
    if (repository != null) {
        templateArguments.put("repository", repository);
    }

    templateArguments.put("viewFactory", appInfo.getJSViewFactoryPath());

    // The template module key is built from the app's qualified name, e.g.
    // "name:bitbucket.server", and the template rendered within it is the shared settings
    // template.
    soyTemplateRenderer.render(appendable, String.format("%s:bitbucket.server", appInfo.getQualifiedName()),
        "org.tmatesoft.framework.bitbucket.server.settings", templateArguments);
  }

  /**
   * Serialises the request through the scheduler's codec into an in-memory string, so that it can
   * be passed as a plain template argument.
   */
  private String requestToJsonString(FwRestRequest restRequest) {
    StringWriter sw = new StringWriter();
    jsonCodec.writeRestRequest(restRequest, sw);
    return sw.toString();
  }

}

/*
 * Renders the app's server-side Soy templates for the settings page and the log index into a
 * caller's Appendable, taking both from the "<qualified name>:<properties
 * namespace>-server-resources" module. For settings it loads the scope's connection settings and
 * hands them, the scope, the project and the repository to the template as JSON strings, along
 * with the REST path and the app info.
 */
package org.tmatesoft.framework.bitbucket.web;

import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketAppInfo;
import org.tmatesoft.framework.json.GxJsonService;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.settings.GxConnectionSettings;
import org.tmatesoft.framework.settings.GxSettings;
import org.tmatesoft.framework.settings.GxSettingsService;
import org.tmatesoft.framework.settings.GxStandardSettingsKeys;

@Component
public class GxBitbucketRendererService {

    private final SoyTemplateRenderer soyTemplateRenderer;
    private final NavBuilder navBuilder;
    private final GxJsonService jsonService;
    private final GxSettingsService settingsService;
    private final GxBitbucketAppInfo appInfo;

    @Autowired
    public GxBitbucketRendererService(@ComponentImport SoyTemplateRenderer soyTemplateRenderer,
                                      @ComponentImport NavBuilder navBuilder,
                                      GxJsonService jsonService,
                                      GxSettingsService settingsService, GxBitbucketAppInfo appInfo) {
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.navBuilder = navBuilder;
        this.jsonService = jsonService;
        this.settingsService = settingsService;
        this.appInfo = appInfo;
    }

    /**
     * Project and repository may be null, as for the global scope; their JSON arguments and their
     * key or slug arguments are then null.
     */
    public void renderSettings(GxScopeId scope, Project project, Repository repository, Appendable appendable) {
        GxConnectionSettings connectionSettings = loadConnectionSettings(scope);

        Map<String, Object> templateArguments = new HashMap<>();
        // Built from the relative base URL; e.g. base "/bb" and servlet path "x" give
        // "/bb/rest/x/1.0/scheduler".
        templateArguments.put("path", navBuilder.buildRelative() + "/rest/" + appInfo.getServletPath() + "/1.0/scheduler");
        // Objects reach the template as JSON text produced by GxJsonService, not as the objects
        // themselves.
        templateArguments.put("connectionSettings", toJsonString(connectionSettings));
        templateArguments.put("appInfo", appInfo);
        templateArguments.put("scope", toJsonString(scope));
        templateArguments.put("project", project != null ? toJsonString(project) : null);
        templateArguments.put("projectKey", project != null ? project.getKey() : null);
        templateArguments.put("repository", repository != null ? toJsonString(repository) : null);
        templateArguments.put("repositorySlug", repository != null ? repository.getSlug() : null);

        // E.g. qualified name "a.b" and namespace "c" select the module "a.b:c-server-resources".
        soyTemplateRenderer.render(appendable,
                String.format("%s:%s-server-resources", appInfo.getQualifiedName(), appInfo.getPropertiesNamespace()),
                "org.tmatesoft.framework.bitbucket.server.settings",
                templateArguments);
    }

    public void renderLogFilesIndex(Collection<String> logNames, Appendable appendable) {
        Map<String, Object> templateArguments = new HashMap<>();
        templateArguments.put("logNames", logNames);

        soyTemplateRenderer.render(appendable,
                String.format("%s:%s-server-resources", appInfo.getQualifiedName(), appInfo.getPropertiesNamespace()),
                "org.tmatesoft.framework.bitbucket.server.logs",
                templateArguments);
    }

    /**
     * Loads the whole settings of the scope, then reads only the connection entry from them.
     */
    private GxConnectionSettings loadConnectionSettings(GxScopeId scope) {
        GxSettings scopeSettings = settingsService.loadSettings(scope);

        return settingsService.getSetting(scopeSettings, GxStandardSettingsKeys.CONNECTION_SETTINGS);
    }

    private String toJsonString(Object data) {
        StringBuilder raw = new StringBuilder();
        // GxJsonService writes into the builder, which is then returned as one string.
        jsonService.write(data, raw);
        return raw.toString();
    }

}

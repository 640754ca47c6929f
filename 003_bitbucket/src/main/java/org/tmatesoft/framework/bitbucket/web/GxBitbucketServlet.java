/*
 * Serves the app's admin pages by routing on the path after the servlet: an empty path gives the
 * global settings page, "projects/<key>" a project's page, "projects/<key>/repos/<slug>" a
 * repository's page, "logs" an index of log files and "logs/<name>" a single log as plain text.
 * Users who are not logged in are sent to the login page first. Each route then checks the
 * matching admin permission and answers 403 when it is missing. On the three settings routes a
 * "supportZip" query parameter downloads that scope's zip instead of the page, and unmatched paths
 * or unknown projects, repositories, logs or zips answer 404.
 */
package org.tmatesoft.framework.bitbucket.web;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.support.GxSupportZipInfo;
import org.tmatesoft.framework.support.GxSupportZipService;
import org.tmatesoft.util.GxUtil;

@Component
public class GxBitbucketServlet extends HttpServlet {

    /**
     * Matched case-sensitively, unlike the project and repository parts, which ignore case.
     */
    private static final String DEBUG_PATH_PART = "logs";
    private static final String PROJECTS_PATH_PART = "projects";
    private static final String REPOS_PATH_PART = "repos";
    private final GxBitbucketRendererService rendererService;
    private final GxSupportZipService supportZipService;
    private final GxLogService<?> logService;
    private final NavBuilder navBuilder;
    private final AuthenticationContext authenticationContext;
    private final ProjectService projectService;
    private final RepositoryService repositoryService;
    private final PermissionValidationService permissionValidationService;

    @Autowired
    public GxBitbucketServlet(GxBitbucketRendererService rendererService,
                              GxSupportZipService supportZipService,
                              GxLogService<?> logService,
                              @ComponentImport NavBuilder navBuilder,
                              @ComponentImport AuthenticationContext authenticationContext,
                              @ComponentImport ProjectService projectService,
                              @ComponentImport RepositoryService repositoryService,
                              @ComponentImport PermissionValidationService permissionValidationService) {
        this.rendererService = rendererService;
        this.supportZipService = supportZipService;
        this.logService = logService;
        this.navBuilder = navBuilder;
        this.authenticationContext = authenticationContext;
        this.projectService = projectService;
        this.repositoryService = repositoryService;
        this.permissionValidationService = permissionValidationService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!authenticationContext.isAuthenticated()) {
            // The "next" target is the servlet path plus the path info, so login returns to the
            // same page; the query string, including any supportZip, is not carried over.
            String path = req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : "");
            resp.sendRedirect(navBuilder.login().withParam("next", path).buildRelative());
            return;
        }

        // E.g. "/projects/ABC/repos/r1" gives ["projects", "ABC", "repos", "r1"].
        String[] pathParts = getPathParts(req);
        String supportZipName = req.getParameter("supportZip");

        if (pathParts.length == 4 &&
                PROJECTS_PATH_PART.equalsIgnoreCase(pathParts[0]) &&
                REPOS_PATH_PART.equalsIgnoreCase(pathParts[2])) {
            String projectKey = pathParts[1];
            String repoSlug = pathParts[3];
            // Looked up before the permission check; an unknown project key or slug falls out of
            // this branch to the 404 at the end.
            Repository repository = repositoryService.getBySlug(projectKey, repoSlug);
            if (repository != null) {

                try {
                    // Repository admin rights guard both the settings page and the scope's support
                    // zips.
                    permissionValidationService.validateForRepository(repository, Permission.REPO_ADMIN);
                } catch (AuthorisationException e) {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

                // 'R' is the repository scope type
                GxScopeId scope = GxScopeId.of('R', repository.getId());
                if (supportZipName == null) {
                    renderSettings(resp, scope, repository.getProject(), repository);
                } else {
                    renderSupportZip(resp, scope, supportZipName);
                }
                return;
            }
        } else if (pathParts.length == 2 && PROJECTS_PATH_PART.equalsIgnoreCase(pathParts[0])) {
            String projectKey = pathParts[1];
            Project project = projectService.getByKey(projectKey);
            if (project != null) {

                try {
                    // Project admin rights guard both the settings page and the scope's support
                    // zips.
                    permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN);
                } catch (AuthorisationException e) {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

                // 'P' is the project scope type
                GxScopeId scope = GxScopeId.of('P', project.getId());
                if (supportZipName == null) {
                    renderSettings(resp, scope, project, null);
                } else {
                    renderSupportZip(resp, scope, supportZipName);
                }
                return;
            }
        } else if (pathParts.length > 1 && DEBUG_PATH_PART.equals(pathParts[0])) {
            String[] tail = new String[pathParts.length - 1];

            try {
                // Global admin is checked before the name lookup, so a non-admin gets 403 even for
                // a log that does not exist.
                permissionValidationService.validateForGlobal(Permission.ADMIN);
            } catch (AuthorisationException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            System.arraycopy(pathParts, 1, tail, 0, tail.length);
            String logName = String.join("/", tail);
            // Only names that the log service reports are served; any other name falls through to
            // 404.
            if (logService.getLogNames().contains(logName)) {
                renderLogFile(resp, logName);
                return;
            }
        } else if (pathParts.length == 1 && DEBUG_PATH_PART.equals(pathParts[0])) {

            try {
                permissionValidationService.validateForGlobal(Permission.ADMIN);
            } catch (AuthorisationException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            renderLogFilesIndex(resp);
            return;
        } else if (pathParts.length == 0) {
            GxScopeId scope = GxScopeId.GLOBAL;

            try {
                permissionValidationService.validateForGlobal(Permission.ADMIN);
            } catch (AuthorisationException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            if (supportZipName == null) {
                renderSettings(resp, scope, null, null);
            } else {
                renderSupportZip(resp, scope, supportZipName);
            }
            return;
        }
        // Reached when no route matches or when a project, repository or log name was not found.
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    private void renderLogFile(HttpServletResponse resp, String logName) throws IOException {
        resp.setContentType("text/plain");
        resp.setCharacterEncoding(GxUtil.DEFAULT_ENCODING.name());
        // The writer is closed once the log is written, which ends the response.
        try (Writer writer = resp.getWriter()) {
            logService.writeLog(logName, writer);
        }
    }

    private void renderLogFilesIndex(HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html");
        resp.setCharacterEncoding(GxUtil.DEFAULT_ENCODING.name());
        rendererService.renderLogFilesIndex(logService.getLogNames(), resp.getWriter());
    }

    private void renderSettings(HttpServletResponse resp, GxScopeId scope, Project project, Repository repository) throws IOException {
        resp.setContentType("text/html");
        resp.setCharacterEncoding(GxUtil.DEFAULT_ENCODING.name());
        rendererService.renderSettings(scope, project, repository, resp.getWriter());
    }

    private void renderSupportZip(HttpServletResponse resp, GxScopeId scope, String name) throws IOException {
        // The requested name must equal a listed zip's name exactly, and the file read is the one
        // that entry points to; no match gives 404.
        for (GxSupportZipInfo info : supportZipService.getSupportZips(scope)) {
            if (info.getName().equals(name)) {
                resp.setContentType("application/octet-stream");
                try {
                    supportZipService.readSupportZip(info, resp.getOutputStream());
                } catch (Throwable th) {
                    // A failure while streaming is reported as 404 instead of being propagated.
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
                return;
            }
        }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Drops the leading "/" and splits on "/"; split discards trailing empty parts, so
     * "/projects/ABC/" gives ["projects", "ABC"], while null, blank or "/" give an empty array.
     */
    private static String[] getPathParts(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();
        return pathInfo != null && !"".equals(pathInfo.trim()) && !pathInfo.equals("/") ?
                pathInfo.substring(1).split("/") :
                new String[0];
    }

}

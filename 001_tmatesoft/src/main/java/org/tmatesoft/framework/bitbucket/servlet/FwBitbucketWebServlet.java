/*
 * Serves GET requests for a settings page by turning the request path into a scope and handing it
 * to the renderer service. Paths name a project or a project's repository. Any other path falls
 * back to the root scope, while a project or repository that cannot be found gets a 404 response.
 */
package org.tmatesoft.framework.bitbucket.servlet;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScope;
import org.tmatesoft.framework.scheduler.FwScope;

public class FwBitbucketWebServlet extends HttpServlet {

	private static final String PROJECTS_PATH_PART = "projects";
	private static final String REPOSITORY_PATH_PART = "repos";

	private final ProjectService projectService;
	private final RepositoryService repositoryService;
	private final FwBitbucketRendererService rendererService;

	@Autowired
	public FwBitbucketWebServlet(@ComponentImport ProjectService projectService,
								 @ComponentImport RepositoryService repositoryService,
								 FwBitbucketRendererService rendererService) {
		this.projectService = projectService;
		this.repositoryService = repositoryService;
		this.rendererService = rendererService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		FwScope scope = getRequestScope(req);
		if (scope == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Content type and encoding are set before getWriter(), because the writer's charset is
		// fixed when it is obtained.
		resp.setContentType("text/html");
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		rendererService.renderScopeSettingsPage(scope, resp.getWriter());
	}

	/**
	 * "/projects/ABC/repos/app" gives a REPOSITORY scope, "/projects/ABC" or
	 * "/projects/ABC/other/x" gives a PROJECT scope, and "", "/" or "/foo" give ROOT; the path
	 * parts match case-insensitively, and a key or slug that is not found yields null.
	 */
	protected FwScope getRequestScope(HttpServletRequest req) {
		String[] pathParts = getPathParts(req);
		String projectKey = pathParts.length > 1 && PROJECTS_PATH_PART.equalsIgnoreCase(pathParts[0])
				? pathParts[1]
				: null;
		String repositorySlug = projectKey != null && pathParts.length > 3 && REPOSITORY_PATH_PART.equalsIgnoreCase(pathParts[2])
				? pathParts[3]
				: null;
		FwScope scope;
		if (projectKey != null && repositorySlug != null) {
			Repository repository = repositoryService.getBySlug(projectKey, repositorySlug);
			scope = repository != null
					? new FwScope(FwBitbucketScope.Type.REPOSITORY, repository.getId())
					: null;
		} else if (projectKey != null){
			Project project = projectService.getByKey(projectKey);
			scope = project != null
					? new FwScope(FwBitbucketScope.Type.PROJECT, project.getId())
					: null;
		} else {
			scope = FwBitbucketScope.ROOT;
		}
		return scope;
	}

	/**
	 * "/projects/ABC" becomes ["projects", "ABC"] after the leading slash is dropped; a null,
	 * blank or "/" path gives no parts, and split() discards trailing empty parts, so
	 * "/projects/ABC/" also gives two parts.
	 */
	private static String[] getPathParts(HttpServletRequest req) {
		String pathInfo = req.getPathInfo();
		return pathInfo == null || "".equals(pathInfo.trim()) || pathInfo.equals("/")
				? new String[0]
				: pathInfo.substring(1).split("/");
	}

}

/*
 * Runs a task against a scope's Bitbucket object under a security context chosen for that scope.
 * runForScope first reads the scope's settings with escalated admin-level permission to find the
 * configured user id. It then either impersonates that user or, when no user comes back, keeps the
 * same escalated permission. Finally it resolves the scope object through the scope service inside
 * that context and applies the task to it.
 */
package org.tmatesoft.framework.bitbucket.scope;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRunnerService;
import org.tmatesoft.framework.scope.GxScopeService;
import org.tmatesoft.framework.settings.GxSettings;
import org.tmatesoft.framework.settings.GxSettingsService;
import org.tmatesoft.framework.settings.GxStandardSettingsKeys;

@Component
public class GxBitbucketScopeRunnerService implements GxScopeRunnerService {
	
	protected static final Logger log = LoggerFactory.getLogger(GxScopeRunnerService.class);
	
	private final SecurityService securityService;
	private final GxSettingsService settingsService;
	private final UserService userService;
	
	private final GxScopeService scopeService;
	
	public GxBitbucketScopeRunnerService(SecurityService securityService, GxSettingsService settingsService, @ComponentImport UserService userService, GxScopeService scopeService) {
		this.securityService = securityService;
		this.settingsService = settingsService;
		this.userService = userService;
		this.scopeService = scopeService;
	}
	
	@Override
	public <T, R> R runForScope(@NotNull GxScopeId scope, @NotNull Class<T> scopeObjectType, @NotNull Function<T, R> task) {
		// The settings load and the user lookup run inside an escalated context with the scope's
		// admin permission, so they do not depend on the current user's rights.
		ApplicationUser user = securityService.withPermission(getScopePermission(scope), "")
				.call(() -> {
					GxSettings gxSettings = settingsService.loadSettings(scope);
					Integer userId = settingsService.getSetting(gxSettings, GxStandardSettingsKeys.USER_ID);
					return userService.getUserById(userId);
				});
		
		EscalatedSecurityContext securityContext;
		// When no user is configured or none resolves, the task runs with the same escalated
		// permission that was used for the lookup.
		if (user == null) {
			securityContext = securityService.withPermission(getScopePermission(scope), "");
		} else {
			log.info("Using userId={} ('{}') to run the task", user.getId(), user.getSlug());
			securityContext = securityService.impersonating(user, "Run task");
		}
		
		// The scope object is fetched inside the context as well, so the project or repository
		// lookup sees the same permissions as the task.
		return securityContext.call(() -> task.apply(scopeService.getScopeObject(scope, scopeObjectType)));
	}
	
	/**
	 * 'P' maps to PROJECT_ADMIN and 'R' maps to REPO_ADMIN. Every other scope type, including
	 * global, falls back to ADMIN.
	 */
	private Permission getScopePermission(@NotNull GxScopeId scope) {
		// 'P' = project scope, 'R' = repository scope
		if (scope.getType() == 'P') {
			return Permission.PROJECT_ADMIN;
		} else if (scope.getType() == 'R') {
			return Permission.REPO_ADMIN;
		}
		return Permission.ADMIN;
	}
	
}

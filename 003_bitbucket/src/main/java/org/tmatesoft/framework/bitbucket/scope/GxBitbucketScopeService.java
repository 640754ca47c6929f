/*
 * Base Bitbucket scope service that resolves scope ids to projects and repositories and delegates
 * stored scope records to the Active Objects service. The hierarchy runs global, then project,
 * then repository, and getParentScope moves one level up. updateScopeState computes that parent
 * and passes it along with the state to the Active Objects service.
 */
package org.tmatesoft.framework.bitbucket.scope;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOService;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRecord;
import org.tmatesoft.framework.scope.GxScopeService;
import org.tmatesoft.gitx.error.GxException;

public abstract class GxBitbucketScopeService implements GxScopeService {
	
	private final RepositoryService repositoryService;
	private final ProjectService projectService;
	
	private final GxBitbucketAOService aoService;
	
	protected GxBitbucketScopeService(@ComponentImport RepositoryService repositoryService,
									  @ComponentImport ProjectService projectService,
									  GxBitbucketAOService aoService) {
		this.repositoryService = repositoryService;
		this.projectService = projectService;
		this.aoService = aoService;
	}
	
	/**
	 * A project scope yields GLOBAL, and a repository scope whose repository belongs to project 7
	 * yields ('P', 7). Global scopes, unknown types and repositories that no longer exist all
	 * yield UNKNOWN.
	 */
	@NotNull
	public GxScopeId getParentScope(@NotNull GxScopeId scope) {
		// 'G' = global scope, 'P' = project scope, 'R' = repository scope
		if (scope.getType() == 'P') {
			return GxScopeId.GLOBAL;
		} else if (scope.getType() == 'R') {
			Repository repository = this.repositoryService.getById(scope.getId());
			if (repository != null) {
				return GxScopeId.of('P', repository.getProject().getId());
			}
		}
		return GxScopeId.UNKNOWN;
	}
	
	@Override
	public <T> T getScopeObject(@NotNull GxScopeId scope, @NotNull Class<T> scopeObjectType) {
		Collection<Object> scopeObjects = findScopeObjects(scope);
		for (Object scopeObject : scopeObjects) {
			if (scopeObjectType.isInstance(scopeObject)) {
				//noinspection unchecked
				return (T) scopeObject;
			}
		}
		throw new GxException("no scope object of type '" + scopeObjectType.getName() + "' found for scope '" + scope + "'");
	}
	
	/**
	 * Builds the candidates in order: the scope id first, then the project or repository it names.
	 * A global scope yields only the id. A project or repository id with no matching entity throws
	 * GxException.
	 */
	protected Collection<Object> findScopeObjects(@NotNull GxScopeId scope) {
		Collection<Object> scopeObjects = new ArrayList<>();
		scopeObjects.add(scope);
		
		if (scope.getType() == 'P') {
			Project project = projectService.getById(scope.getId());
			if (project == null) {
				throw new GxException("project with ID '" + scope + "' missing");
			}
			scopeObjects.add(project);
		} else if (scope.getType() == 'R') {
			Repository repository = repositoryService.getById(scope.getId());
			if (repository == null) {
				throw new GxException("repository with ID '" + scope + "' missing");
			}
			scopeObjects.add(repository);
		}
		
		return scopeObjects;
	}
	
	public Stream<GxScopeRecord> scopesRecords(@NotNull Predicate<GxScopeRecord> predicate) {
		return this.aoService.findScopeRecords(predicate);
	}
	
	public GxScopeRecord getScopeRecord(@NotNull GxScopeId scope) {
		return this.aoService.findScopeRecord(scope);
	}
	
	/**
	 * A null state is stored as null; otherwise the enum constant's name is stored, which
	 * GxBitbucketScopeRecord.getState(Class) maps back. Computing the parent queries the
	 * repository service for repository scopes.
	 */
	public <E extends Enum<E>> void updateScopeState(@NotNull GxScopeId scope, @Nullable E scopeState) {
		this.aoService.setScopeState(scope, getParentScope(scope), scopeState != null ? scopeState.name() : null);
	}
	
}

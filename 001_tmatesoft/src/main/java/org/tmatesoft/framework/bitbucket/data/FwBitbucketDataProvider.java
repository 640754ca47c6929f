/*
 * Loads and saves settings for root, project and repository scopes in Bitbucket plugin settings,
 * layering values so each scope inherits from above. Values are merged in a fixed order: hardcoded
 * key defaults, then values stored at root, then the parent project's, then the scope's own. Each
 * load returns both the merged data and the inherited defaults. Each save strips values equal to
 * those defaults before writing, then reloads. Every load and save runs inside a security context
 * from FwBitbucketSecurityService, and subclasses supply the persistent keys and a final data
 * hook.
 */
package org.tmatesoft.framework.bitbucket.data;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.avatar.CacheableAvatarSupplier;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.event.Level;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketLoggerFactory;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScope;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketSecurityService;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketTypeBinder;
import org.tmatesoft.framework.bitbucket.scheduler.IFwBitbucketAppInfo;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.IFwDataProvider;
import org.tmatesoft.framework.scheduler.IFwScopeState;
import org.tmatesoft.framework.scheduler.data.FwCommonDataKeys;
import org.tmatesoft.framework.scheduler.data.FwCommonScopeState;
import org.tmatesoft.framework.scheduler.data.FwData;
import org.tmatesoft.framework.scheduler.data.FwDataKey;
import org.tmatesoft.framework.scheduler.data.FwRawDataLoader;
import org.tmatesoft.framework.scheduler.data.FwRawMapDataProvider;
import org.tmatesoft.framework.scheduler.data.FwScopeData;
import org.tmatesoft.framework.scheduler.data.FwStringDataLoader;

public abstract class FwBitbucketDataProvider implements IFwDataProvider<FwData> {

	private final FwBitbucketSecurityService securityService;
	private final FwBitbucketLoggerFactory loggerFactory;
	private final ProjectService projectService;
	private final RepositoryService repositoryService;
	private final PluginSettingsFactory settingsFactory;
	private final FwBitbucketTypeBinder typeBinder;
	private final IFwBitbucketAppInfo appInfo;
	/**
	 * String-encoded non-null defaults of each persistent key, one map per scope type, built once
	 * in the constructor; loads copy them before merging, so these maps are not changed.
	 */
	private final Map<String, String> rootHardcodedDefaults;
	private final Map<String, String> projectHardcodedDefaults;
	private final Map<String, String> repositoryHardcodedDefaults;

	protected FwBitbucketDataProvider(FwBitbucketSecurityService securityService, FwBitbucketLoggerFactory loggerFactory, ProjectService projectService, RepositoryService repositoryService, PluginSettingsFactory settingsFactory, FwBitbucketTypeBinder typeBinder, IFwBitbucketAppInfo appInfo) {
		this.securityService = securityService;
		this.loggerFactory = loggerFactory;
		this.projectService = projectService;
		this.repositoryService = repositoryService;
		this.settingsFactory = settingsFactory;
		this.typeBinder = typeBinder;
		this.appInfo = appInfo;
		// getPersistentDataKeys is called here, before any subclass constructor body runs, so an
		// override must not depend on subclass instance fields.
		rootHardcodedDefaults = createDefaults(FwBitbucketScope.Type.ROOT);
		projectHardcodedDefaults = createDefaults(FwBitbucketScope.Type.PROJECT);
		repositoryHardcodedDefaults = createDefaults(FwBitbucketScope.Type.REPOSITORY);
	}

	@Override
	public Level getScopeLogLevel(FwScope scope, FwScopeData<FwData> scopeData) {
		// Both log level and scope state are read from the already-merged data of the scope.
		return scopeData.getData().get(FwCommonDataKeys.LOG_LEVEL);
	}

	@Override
	public IFwScopeState getScopeState(FwScope scope, FwScopeData<FwData> scopeData) {
		return scopeData.getData().get(FwCommonDataKeys.SCOPE_STATE);
	}

	@Override
	public IFwScopeState getInitialScopeState(FwScope scope) {
		return FwCommonScopeState.UNKNOWN;
	}

	@Override
	public FwScopeData<FwData> loadData(FwScope scope) {
		loggerFactory.getDefaultLogger().log(Level.INFO, "LOAD DATA : %s", scope);
		// The scope type selects the loader; any type other than ROOT or PROJECT is handled as a
		// repository.
		return securityService.createSecurityContext(scope).call(() -> {
			if (scope.getType() == FwBitbucketScope.Type.ROOT) {
				return loadRootData();
			} else if (scope.getType() == FwBitbucketScope.Type.PROJECT) {
				return loadProjectData(scope);
			} else {
				return loadRepositoryData(scope);
			}
		});
	}

	@Override
	public FwData loadMetaData(FwScope owner, FwScope scope) {
		loggerFactory.getDefaultLogger().log(Level.INFO, "LOAD METADATA : %s by %s", scope, owner);
		// The security context is built for the owner scope, not for the scope whose metadata is
		// read.
		return securityService.createSecurityContext(owner).call(() -> loadMetaDataSecurely(scope));
	}

	@Override
	public FwScopeData<FwData> saveData(FwScope scope, FwScopeData<FwData> data) {
		loggerFactory.getDefaultLogger().log(Level.INFO, "SAVE DATA : %s", scope);
		// Each save is followed by a fresh load, so the caller gets data re-read from storage and
		// re-merged with current defaults, not the object it passed in.
		return securityService.createSecurityContext(scope).call(() -> {
			if (scope.getType() == FwBitbucketScope.Type.ROOT) {
				saveRootData(data);
				return loadRootData();
			} else if (scope.getType() == FwBitbucketScope.Type.PROJECT) {
				saveProjectData(scope, data);
				return loadProjectData(scope);
			} else {
				saveRepositoryData(scope, data);
				return loadRepositoryData(scope);
			}
		});
	}

	protected FwData loadMetaDataSecurely(FwScope scope) {
		FwData data = new FwData();
		if (scope.getType() == FwBitbucketScope.Type.REPOSITORY) {
			// The scope id is narrowed to int for the lookup; an unknown id leaves the returned
			// FwData empty.
			Repository repository = repositoryService.getById((int) scope.getId());
			if (repository != null) {
				data.put(FwBitbucketDataKeys.REPOSITORY, repository);
				try {
					// The timestamp comes from the repository's project avatar at size 48; an
					// AuthorisationException only omits the timestamp, and the repository entry
					// stays.
					CacheableAvatarSupplier avatar = projectService.getAvatar(repository.getProject().getId(), 48);
					data.put(FwBitbucketDataKeys.PROJECT_AVATAR_TIMESTAMP, avatar.getTimestamp());
				} catch (AuthorisationException e) {
					//OK - no access to avatar
				}
			}
			return data;
		} else if (scope.getType() == FwBitbucketScope.Type.PROJECT) {
			Project project = projectService.getById((int) scope.getId());
			if (project != null) {
				data.put(FwBitbucketDataKeys.PROJECT, project);
				try {
					CacheableAvatarSupplier avatar = projectService.getAvatar(project.getId(), 48);
					data.put(FwBitbucketDataKeys.PROJECT_AVATAR_TIMESTAMP, avatar.getTimestamp());
				} catch (AuthorisationException e) {
					//OK - no access to avatar
				}
			}
			return data;
		} else {
			// Root and other scope types have no metadata and get null rather than an empty
			// FwData.
			return null;
		}
	}

	private Map<String, String> loadScopeData(FwScope scope, String dataKey) {
		// getSettingsKey picks a namespace per scope; dataKey then selects one of the "settings",
		// "settings.project" or "settings.repository" entries inside it.
		PluginSettings settings = settingsFactory.createSettingsForKey(getSettingsKey(scope));
		Object data = settings.get(dataKey);
		// An absent or non-Map entry reads as a new empty map, so callers can putAll the result
		// without a null check.
		if (data instanceof Map) {
			return (Map<String, String>) data;
		} else {
			return new HashMap<>();
		}
	}

	private void saveScopeData(FwScope scope, String dataKey, Map<String, String> data) {
		PluginSettings settings = settingsFactory.createSettingsForKey(getSettingsKey(scope));
		// A null or empty map removes the entry instead of storing an empty one; a later load
		// reads it as empty either way.
		if (data != null && !data.isEmpty()) {
			settings.put(dataKey, data);
		} else {
			settings.remove(dataKey);
		}
	}

	protected FwScopeData<FwData> loadRootData() {
		Map<String, String> combinedRoot = new HashMap<>(rootHardcodedDefaults);
		Map<String, String> combinedProject = new HashMap<>(projectHardcodedDefaults);
		Map<String, String> combinedRepository = new HashMap<>(repositoryHardcodedDefaults);

		// These default-only versions are built before stored overrides are merged, so they hold
		// only hardcoded key defaults and become the default data of the returned FwScopeData.
		FwData defaultRootData = convertMapToData(combinedRoot, getPersistentDataKeys(FwBitbucketScope.Type.ROOT));
		FwData defaultProjectDefaultsData = convertMapToData(combinedProject, getPersistentDataKeys(FwBitbucketScope.Type.PROJECT));
		FwData defaultRepositoryDefaultsData = convertMapToData(combinedRepository, getPersistentDataKeys(FwBitbucketScope.Type.REPOSITORY));

		defaultRootData.put(FwBitbucketDataKeys.PROJECT_DEFAULTS, defaultProjectDefaultsData);
		defaultRootData.put(FwBitbucketDataKeys.REPOSITORY_DEFAULTS, defaultRepositoryDefaultsData);

		// Stored values replace hardcoded ones key by key: hardcoded {a=1, b=2} with stored {b=5}
		// gives {a=1, b=5}.
		combinedRoot.putAll(loadScopeData(FwBitbucketScope.ROOT, "settings"));
		combinedProject.putAll(loadScopeData(FwBitbucketScope.ROOT, "settings.project"));
		combinedRepository.putAll(loadScopeData(FwBitbucketScope.ROOT, "settings.repository"));

		FwData rootData = convertMapToData(combinedRoot, getPersistentDataKeys(FwBitbucketScope.Type.ROOT));

		FwData projectDefaultsData = convertMapToData(combinedProject, getPersistentDataKeys(FwBitbucketScope.Type.PROJECT));
		FwData repositoryDefaultsData = convertMapToData(combinedRepository, getPersistentDataKeys(FwBitbucketScope.Type.REPOSITORY));

		rootData.put(FwBitbucketDataKeys.PROJECT_DEFAULTS, projectDefaultsData);
		rootData.put(FwBitbucketDataKeys.REPOSITORY_DEFAULTS, repositoryDefaultsData);

		// The subclass hook receives the merged data and the defaults; its result is the effective
		// data, paired with the defaults.
		return new FwScopeData<>(loadScopeData(FwBitbucketScope.ROOT, rootData, defaultRootData), defaultRootData);
	}

	protected FwScopeData<FwData> loadProjectData(FwScope scope) {
		// For a project, inherited defaults are the hardcoded values plus what root stores under
		// "settings.project"; repository defaults likewise use root's "settings.repository".
		Map<String, String> combinedProject = new HashMap<>(projectHardcodedDefaults);
		combinedProject.putAll(loadScopeData(FwBitbucketScope.ROOT, "settings.project"));

		Map<String, String> combinedRepository = new HashMap<>(repositoryHardcodedDefaults);
		combinedRepository.putAll(loadScopeData(FwBitbucketScope.ROOT, "settings.repository"));

		FwData defaultProjectData = convertMapToData(combinedProject, getPersistentDataKeys(FwBitbucketScope.Type.PROJECT));
		FwData defaultRepositoryDefaultsData = convertMapToData(combinedRepository, getPersistentDataKeys(FwBitbucketScope.Type.REPOSITORY));
		defaultProjectData.put(FwBitbucketDataKeys.REPOSITORY_DEFAULTS, defaultRepositoryDefaultsData);

		// The project's own values are merged after the default data was built, so they affect
		// only the effective data; its "settings.repository" overrides root's for repository
		// defaults.
		combinedProject.putAll(loadScopeData(scope, "settings"));
		combinedRepository.putAll(loadScopeData(scope, "settings.repository"));

		FwData projectData = convertMapToData(combinedProject, getPersistentDataKeys(FwBitbucketScope.Type.PROJECT));
		FwData repositoryDefaultsData = convertMapToData(combinedRepository, getPersistentDataKeys(FwBitbucketScope.Type.REPOSITORY));
		projectData.put(FwBitbucketDataKeys.REPOSITORY_DEFAULTS, repositoryDefaultsData);

		return new FwScopeData<>(loadScopeData(scope, projectData, defaultProjectData), defaultProjectData);
	}

	protected FwScopeData<FwData> loadRepositoryData(FwScope scope) {
		// Repository defaults stack three layers, each overriding the previous: hardcoded, root's
		// "settings.repository", then the parent project's "settings.repository".
		Map<String, String> combinedRepository = new HashMap<>(repositoryHardcodedDefaults);
		combinedRepository.putAll(loadScopeData(FwBitbucketScope.ROOT, "settings.repository"));
		combinedRepository.putAll(loadScopeData(typeBinder.getParent(scope), "settings.repository"));

		FwData defaultRepositoryData = convertMapToData(combinedRepository, getPersistentDataKeys(FwBitbucketScope.Type.REPOSITORY));

		// The repository's own "settings" is applied last and appears only in the effective data.
		combinedRepository.putAll(loadScopeData(scope, "settings"));

		FwData repositoryData = convertMapToData(combinedRepository, getPersistentDataKeys(FwBitbucketScope.Type.REPOSITORY));

		return new FwScopeData<>(loadScopeData(scope, repositoryData, defaultRepositoryData), defaultRepositoryData);
	}

	protected void saveRootData(FwScopeData<FwData> scopeData) {
		FwData rootData = new FwData(scopeData.getData());
		// put returns the previous value, so this both captures the nested project and repository
		// defaults and replaces them with null in the copy before it is flattened.
		FwData rootProjectData = rootData.put(FwBitbucketDataKeys.PROJECT_DEFAULTS, null);
		FwData rootRepositoryData = rootData.put(FwBitbucketDataKeys.REPOSITORY_DEFAULTS, null);

		FwData defaultRootData = new FwData(scopeData.getDefaultData());
		FwData defaultRootProjectData = defaultRootData.put(FwBitbucketDataKeys.PROJECT_DEFAULTS, null);
		FwData defaultRootRepositoryData = defaultRootData.put(FwBitbucketDataKeys.REPOSITORY_DEFAULTS, null);

		Map<String, String> rootDataMap = convertDataToMap(rootData);
		Map<String, String> rootProjectDataMap = convertDataToMap(rootProjectData);
		Map<String, String> rootRepositoryDataMap = convertDataToMap(rootRepositoryData);
		Map<String, String> defaultRootDataMap = convertDataToMap(defaultRootData);
		Map<String, String> defaultRootProjectDataMap = convertDataToMap(defaultRootProjectData);
		Map<String, String> defaultRootRepositoryDataMap = convertDataToMap(defaultRootRepositoryData);

		// The two-argument forEach binds to Map.remove(key, value), which drops an entry only when
		// its value equals the default: data {a=1, b=5} with defaults {a=1, b=2} stores just
		// {b=5}, so values equal to an inherited default follow later changes to that default.
		defaultRootDataMap.forEach(rootDataMap::remove);
		defaultRootProjectDataMap.forEach(rootProjectDataMap::remove);
		defaultRootRepositoryDataMap.forEach(rootRepositoryDataMap::remove);

		// Each of the three maps is written separately; an empty one deletes its stored entry.
		saveScopeData(FwBitbucketScope.ROOT, "settings", rootDataMap);
		saveScopeData(FwBitbucketScope.ROOT, "settings.project", rootProjectDataMap);
		saveScopeData(FwBitbucketScope.ROOT, "settings.repository", rootRepositoryDataMap);
	}

	protected void saveProjectData(FwScope scope, FwScopeData<FwData> scopeData) {
		FwData projectData = new FwData(scopeData.getData());
		// Only repository defaults are nested at project level; they go to this project's
		// "settings.repository".
		FwData projectRepositoryData = projectData.put(FwBitbucketDataKeys.REPOSITORY_DEFAULTS, null);

		FwData defaultProjectData = new FwData(scopeData.getDefaultData());
		FwData defaultProjectRepositoryData = defaultProjectData.put(FwBitbucketDataKeys.REPOSITORY_DEFAULTS, null);

		Map<String, String> projectDataMap = convertDataToMap(projectData);
		Map<String, String> projectRepositoryDataMap = convertDataToMap(projectRepositoryData);
		Map<String, String> defaultProjectDataMap = convertDataToMap(defaultProjectData);
		Map<String, String> defaultProjectRepositoryDataMap = convertDataToMap(defaultProjectRepositoryData);

		defaultProjectDataMap.forEach(projectDataMap::remove);
		defaultProjectRepositoryDataMap.forEach(projectRepositoryDataMap::remove);

		saveScopeData(scope, "settings", projectDataMap);
		saveScopeData(scope, "settings.repository", projectRepositoryDataMap);
	}

	protected void saveRepositoryData(FwScope scope, FwScopeData<FwData> scopeData) {
		FwData repositoryData = new FwData(scopeData.getData());
		FwData defaultRepositoryData = new FwData(scopeData.getDefaultData());

		Map<String, String> repositoryDataMap = convertDataToMap(repositoryData);
		Map<String, String> defaultRepositoryDataMap = convertDataToMap(defaultRepositoryData);

		// Same value-equality stripping as for root and project, leaving only the repository's own
		// overrides.
		defaultRepositoryDataMap.forEach(repositoryDataMap::remove);
		saveScopeData(scope, "settings", repositoryDataMap);
	}

	/**
	 * Keys persisted for a scope type; used for hardcoded defaults, for map-to-data conversion and
	 * during construction.
	 */
	protected abstract Collection<FwDataKey<?>> getPersistentDataKeys(FwBitbucketScope.Type scopeType);

	/**
	 * Final step of every load, turning merged data and its defaults into the effective data.
	 */
	protected abstract FwData loadScopeData(FwScope scope, FwData data, FwData defaultData);

	private String getSettingsKey(FwScope scope) {
		if (scope.getType() == FwBitbucketScope.Type.ROOT) {
			// Root uses the namespace alone; project 7 maps to namespace + ".p.7" and repository 7
			// to namespace + ".r.7".
			return appInfo.getPropertiesNamespace();
		} else if (scope.getType() == FwBitbucketScope.Type.PROJECT) {
			return appInfo.getPropertiesNamespace() + ".p." + scope.getId();
		} else {
			return appInfo.getPropertiesNamespace() + ".r." + scope.getId();
		}
	}

	private Map<String, String> createDefaults(FwBitbucketScope.Type scopeType) {
		FwData data = new FwData();
		// Null keys and keys without a default are skipped, so only keys with a default appear in
		// the hardcoded maps.
		for (FwDataKey k : getPersistentDataKeys(scopeType)) {
			if (k != null && k.getDefaultValue() != null) {
				data.put(k, k.getDefaultValue());
			}
		}
		return convertDataToMap(data);
	}

	private Map<String, String> convertDataToMap(FwData data) {
		// Values are written through FwStringDataLoader into an in-memory raw map, which turns
		// each typed value into the string form that is stored.
		FwRawMapDataProvider<String> dataMap = new FwRawMapDataProvider<>();
		FwRawDataLoader<String> dataLoader = new FwStringDataLoader(Collections.singletonList(dataMap));
		for (FwDataKey key : data.keys()) {
			dataLoader.saveData(key, null, data.get(key));
		}
		return dataMap.map();
	}

	private FwData convertMapToData(Map<String, String> data, Collection<FwDataKey<?>> keys) {
		FwRawMapDataProvider<String> dataMap = new FwRawMapDataProvider<>(data);
		FwRawDataLoader<String> dataLoader = new FwStringDataLoader(Collections.singletonList(dataMap));
		FwData result = new FwData();
		for (FwDataKey key : keys) {
			// A key missing from the map falls back to its default; keys with neither are left
			// out, and map entries for keys not in the list are ignored.
			Object loadedValue = dataLoader.loadData(key);
			Object value = loadedValue != null ? loadedValue : key.getDefaultValue();
			if (value != null) {
				result.put(key, value);
			}
		}
		return result;
	}
}

/*
 * Adapts the framework's Bitbucket data provider to this app. It chooses the persisted key set for
 * a scope from FwAppDataKeys and marks loaded scope data as INITIAL or MODIFIED. The host
 * settings, project and repository services reach the base class through the constructor.
 */
package org.tmatesoft.framework.app.data;

import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.app.FwAppTypeBinder;
import org.tmatesoft.framework.bitbucket.data.FwBitbucketDataProvider;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketLoggerFactory;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScope;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketSecurityService;
import org.tmatesoft.framework.bitbucket.scheduler.IFwBitbucketAppInfo;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.IFwScopeState;
import org.tmatesoft.framework.scheduler.data.FwCommonDataKeys;
import org.tmatesoft.framework.scheduler.data.FwData;
import org.tmatesoft.framework.scheduler.data.FwDataKey;

@Component
public class FwAppDataProvider extends FwBitbucketDataProvider {

    @Autowired
    public FwAppDataProvider(@ComponentImport PluginSettingsFactory settingsFactory,
                             @ComponentImport ProjectService projectService,
                             @ComponentImport RepositoryService repositoryService,
                             FwBitbucketLoggerFactory loggerFactory,
                             FwBitbucketSecurityService securityService,
                             FwAppTypeBinder typeBinder,
                             IFwBitbucketAppInfo appInfo) {
        super(securityService, loggerFactory, projectService, repositoryService, settingsFactory, typeBinder, appInfo);
    }

    /**
     * Every scope starts in INITIAL, whatever its level.
     */
    @Override
    public IFwScopeState getInitialScopeState(FwScope scope) {
        return FwAppScopeState.INITIAL;
    }

    /**
     * Repository and project scopes get their own sets. Any other type, including root and null,
     * gets the root set, so an unmatched scope type falls back to the root keys.
     */
    @Override
    protected synchronized Collection<FwDataKey<?>> getPersistentDataKeys(FwBitbucketScope.Type scopeType) {
        if (scopeType == FwBitbucketScope.Type.REPOSITORY) {
            return FwAppDataKeys.REPOSITORY_PERSISTENT_KEYS;
        } else if (scopeType == FwBitbucketScope.Type.PROJECT) {
            return FwAppDataKeys.PROJECT_PERSISTENT_KEYS;
        }
        return FwAppDataKeys.ROOT_PERSISTENT_KEYS;
    }

    /**
     * Tags the loaded data with a scope state and returns the same object. The comparison with
     * defaultData runs before the state is put. Data equal to the defaults becomes INITIAL; any
     * difference, such as a changed log level, makes it MODIFIED. CONFIGURED is never assigned
     * here.
     */
    @Override
    protected FwData loadScopeData(FwScope scope, FwData data, FwData defaultData) {
        data.put(FwCommonDataKeys.SCOPE_STATE,
                data.equals(defaultData) ? FwAppScopeState.INITIAL : FwAppScopeState.MODIFIED);
        return data;
    }

}

package org.tmatesoft.framework.settings;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.framework.job.GxJobRecord;
import org.tmatesoft.framework.job.GxJobStatus;
import org.tmatesoft.framework.query.GxQuery;
import org.tmatesoft.framework.query.GxQueryExecutor;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRunnerService;
import org.tmatesoft.framework.scope.GxScopeService;

/**
 * Answers settings queries: for each setting type the query's scope shows, the settings it holds
 * (actual) and those it would have without them (default). A job that succeeds in the scope or in
 * one of its ancestors may have changed them, so they are computed again.
 */
public abstract class GxSettingsQueryExecutor extends GxQueryExecutor<GxQuery, GxSettingsSet> {

    private final GxScopeService scopeService;
    private final GxScopeRunnerService scopeRunnerService;
    private final GxSettingsService settingsService;

    protected GxSettingsQueryExecutor(GxScopeService scopeService, GxScopeRunnerService scopeRunnerService, GxSettingsService settingsService) {
        super(GxQuery.class);
        this.scopeService = scopeService;
        this.scopeRunnerService = scopeRunnerService;
        this.settingsService = settingsService;
    }

    /**
     * The scope's own type unless overridden.
     */
    protected int[] getSettingTypes(GxScopeId scope) {
        return new int[]{scope.getType()};
    }

    /**
     * Runs with the scope's rights, since the query thread acts for no user.
     */
    @NotNull
    @Override
    protected GxSettingsSet executeQuery(@NotNull GxQuery query) {
        return scopeRunnerService.runForScope(query.getScope(), GxScopeId.class, scope -> {
            GxSettingsSet settingsSet = new GxSettingsSet();
            for (int type : getSettingTypes(scope)) {
                settingsSet.put(type, settingsService.loadSettings(scope, type), settingsService.loadDefaultSettings(scope, type));
            }
            return settingsSet;
        });
    }

    @Override
    protected boolean isInvalidatingEvent(@NotNull GxQuery query, @NotNull GxJobRecord jobRecord) {
        return jobRecord.getStatus() == GxJobStatus.SUCCESS
                && GxSettingsService.getScopeAndAncestors(scopeService, query.getScope()).contains(jobRecord.getScope());
    }
}

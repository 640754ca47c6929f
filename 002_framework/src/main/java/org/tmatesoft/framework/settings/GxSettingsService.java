package org.tmatesoft.framework.settings;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.framework.scheduler.data.FwDataKey;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeService;

/**
 * Settings are kept per scope and per scope type: a scope may hold settings for its own type and
 * for narrower ones, which its descendants of that type inherit.
 */
public abstract class GxSettingsService {

    protected static final Logger log = LoggerFactory.getLogger(GxSettingsService.class);

    /**
     * The effective settings of the scope: those of its own type, inherited and its own.
     */
    @NotNull
    public abstract GxSettings loadSettings(@NotNull GxScopeId scope);

    /**
     * The settings the scope itself holds for the type, empty when none.
     */
    @NotNull
    public abstract GxSettings loadSettings(@NotNull GxScopeId scope, int type);

    /**
     * The settings of the type the scope would have if it held none itself.
     */
    @NotNull
    public abstract GxSettings loadDefaultSettings(@NotNull GxScopeId scope, int type);

    /**
     * The value of the key in the settings, or the key's default when they don't hold it.
     */
    @NotNull
    public abstract <T> T getSetting(@NotNull GxSettings settings, @NotNull FwDataKey<T> key);

    /**
     * Stores the actual settings the scope holds for the type; the defaults are only shown.
     */
    public abstract void updateSettings(@NotNull GxScopeId scope, int type, @NotNull GxSettings actual, GxSettings defaults);

    /**
     * The scope and its ancestors, from the scope up, until the parent is unknown.
     */
    @NotNull
    protected static List<GxScopeId> getScopeAndAncestors(@NotNull GxScopeService scopeService, @NotNull GxScopeId scope) {
        List<GxScopeId> scopes = new ArrayList<>();
        for (; !GxScopeId.UNKNOWN.equals(scope); scope = scopeService.getParentScope(scope)) {
            scopes.add(scope);
        }
        return scopes;
    }
}

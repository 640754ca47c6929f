package org.tmatesoft.framework.settings.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.framework.json.GxJsonService;
import org.tmatesoft.framework.scheduler.data.FwDataKey;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeService;
import org.tmatesoft.framework.settings.GxSettings;
import org.tmatesoft.framework.settings.GxSettingsService;

/**
 * Settings as JSON objects. The settings of a type at a scope are the type's built-in defaults,
 * overlaid with what each ancestor scope holds for the type, from the top down, then with what the
 * scope holds itself. Objects merge member by member; any other value replaces.
 */
public abstract class GxJsonSettingsService extends GxSettingsService {

    private final GxScopeService scopeService;

    protected GxJsonSettingsService(GxScopeService scopeService) {
        this.scopeService = scopeService;
    }

    protected abstract GxJsonService getJsonService();

    /**
     * Null when the scope holds nothing for the type.
     */
    @Nullable
    protected abstract JsonElement loadData(GxScopeId scope, int scopeType);

    protected abstract JsonElement loadDefaultData(int scopeType);

    /**
     * Null or JSON null clears what the scope holds for the type.
     */
    protected abstract void writeData(GxScopeId scope, int scopeType, JsonElement data);

    @NotNull
    @Override
    public GxSettings loadSettings(@NotNull GxScopeId scope) {
        JsonElement settings = loadInheritedData(scope, scope.getType());
        return new GxJsonSettings(merge(settings, loadData(scope, scope.getType())));
    }

    @NotNull
    @Override
    public GxSettings loadSettings(@NotNull GxScopeId scope, int type) {
        JsonElement data = loadData(scope, type);
        return new GxJsonSettings(data != null ? data.deepCopy() : new JsonObject());
    }

    @NotNull
    @Override
    public GxSettings loadDefaultSettings(@NotNull GxScopeId scope, int type) {
        return new GxJsonSettings(loadInheritedData(scope, type));
    }

    @NotNull
    @Override
    public <T> T getSetting(@NotNull GxSettings settings, @NotNull FwDataKey<T> key) {
        JsonElement json = settings instanceof GxJsonSettings ? ((GxJsonSettings) settings).getJson() : null;
        JsonElement value = json != null && json.isJsonObject() ? json.getAsJsonObject().get(key.getName()) : null;
        if (value == null || value.isJsonNull()) {
            return key.getDefaultValue();
        }
        T result = getJsonService().read(value, key.getType());
        return result != null ? result : key.getDefaultValue();
    }

    @Override
    public void updateSettings(@NotNull GxScopeId scope, int type, @NotNull GxSettings actual, GxSettings defaults) {
        writeData(scope, type, actual instanceof GxJsonSettings ? ((GxJsonSettings) actual).getJson() : null);
    }

    /**
     * The type's built-in defaults overlaid with the ancestors' data, from the top down.
     */
    @NotNull
    private JsonElement loadInheritedData(@NotNull GxScopeId scope, int type) {
        List<GxScopeId> ancestors = getScopeAndAncestors(scopeService, scopeService.getParentScope(scope));
        Collections.reverse(ancestors);

        JsonElement settings = merge(null, loadDefaultData(type));
        for (GxScopeId ancestor : ancestors) {
            settings = merge(settings, loadData(ancestor, type));
        }
        return settings != null ? settings : new JsonObject();
    }

    /**
     * The overlay on top of the base, as a new tree; a null overlay leaves the base.
     */
    @Nullable
    private static JsonElement merge(@Nullable JsonElement base, @Nullable JsonElement overlay) {
        if (overlay == null || overlay.isJsonNull()) {
            return base;
        }
        if (base == null || !base.isJsonObject() || !overlay.isJsonObject()) {
            return overlay.deepCopy();
        }
        JsonObject result = base.getAsJsonObject().deepCopy();
        for (Map.Entry<String, JsonElement> member : overlay.getAsJsonObject().entrySet()) {
            result.add(member.getKey(), merge(result.get(member.getKey()), member.getValue()));
        }
        return result;
    }
}

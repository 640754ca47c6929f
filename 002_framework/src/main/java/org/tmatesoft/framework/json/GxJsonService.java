package org.tmatesoft.framework.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.Reader;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Reads and writes JSON with one Gson, built from the registered configurations on first use.
 */
public class GxJsonService {

    private Collection<? extends GxJsonConfiguration> configurations;
    private Gson gson;

    public GxJsonService() {
        this.configurations = Collections.emptyList();
    }

    /**
     * Only kept here: the configurations are looked at when the Gson is first needed, so beans that
     * need this service can themselves be among the configurations' dependencies.
     */
    @Autowired(required = false)
    public void setConfigurations(@Lazy @NotNull Collection<GxJsonConfiguration> configurations) {
        this.configurations = configurations;
    }

    @NotNull
    protected synchronized Gson getGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            for (GxJsonConfiguration configuration : configurations) {
                builder = configuration.configureGson(builder);
            }
            gson = builder.create();
        }
        return gson;
    }

    /**
     * Null at the end of the input.
     */
    @Nullable
    public <T> T read(@NotNull Reader reader, @NotNull Class<T> type) {
        return getGson().fromJson(reader, type);
    }

    @Nullable
    public <T> T read(@Nullable JsonElement json, @NotNull Class<T> type) {
        return getGson().fromJson(json, type);
    }

    public void write(@Nullable Object object, @NotNull Appendable out) {
        getGson().toJson(object, out);
    }
}

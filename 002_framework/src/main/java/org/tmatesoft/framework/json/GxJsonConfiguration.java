package org.tmatesoft.framework.json;

import com.google.gson.GsonBuilder;

/**
 * Adds type adapters and options to the Gson of GxJsonService.
 */
public interface GxJsonConfiguration {

    /**
     * Gets the builder and returns the one to go on with.
     */
    GsonBuilder configureGson(GsonBuilder builder);
}

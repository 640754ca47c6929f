/*
 * Adjusts the Gson builder before the codec registers its adapters.
 */
package org.tmatesoft.framework.scheduler.json;

import com.google.gson.GsonBuilder;

@FunctionalInterface
public interface IFwJsonConfiguration {

    GsonBuilder configure(GsonBuilder builder);

}

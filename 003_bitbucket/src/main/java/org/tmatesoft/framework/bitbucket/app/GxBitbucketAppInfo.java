/*
 * Collects the running plugin's identity and settings once, in the constructor, into immutable
 * fields. The node id comes from the cluster service, the name and key come from the plugin, and
 * three settings come from the plugin descriptor's parameters with fallbacks. The version comes
 * from the subclass hook computeVersion. Because the constructor calls that hook, an override runs
 * before any subclass field initializers. logComponentsVersions writes this version and those of
 * the bundled libraries to the log.
 */
package org.tmatesoft.framework.bitbucket.app;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketJobService;
import org.tmatesoft.framework.job.GxJobService;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.util.version.GxComponentVersion;

public abstract class GxBitbucketAppInfo {
  private static final Logger log = LoggerFactory.getLogger(GxBitbucketAppInfo.class);

  private static final String SERVLET_PATH_KEY = "servlet.path";
  private static final String PROPERTIES_PATH_KEY = "properties.namespace";
  private static final String JS_VIEW_FACTORY_PATH_KEY = "js.viewFactory";

  private final String qualifiedName;
  private final String servletPath;
  private final String propertiesNamespace;
  private final String instanceId;
  private final String displayName;
  private final String jsViewFactoryPath;
  private final String version;

  public GxBitbucketAppInfo(ClusterService clusterService, PluginRetrievalService pluginRetrievalService) {
    this.instanceId = clusterService.getNodeId();
    this.displayName = pluginRetrievalService.getPlugin().getName();
    // Works on a mutable copy, which is empty when the plugin, its information or its parameters
    // are missing, so each getOrDefault below falls back cleanly.
    Map<String, String> parameters = getParameters(pluginRetrievalService);
    this.qualifiedName = pluginRetrievalService.getPlugin().getKey();
    this.propertiesNamespace = parameters.getOrDefault(PROPERTIES_PATH_KEY, "tmatesoft");
    this.servletPath = parameters.getOrDefault(SERVLET_PATH_KEY, "tmatesoft");
    // The default is built from propertiesNamespace, so this line must come after the one that
    // sets it. With the namespace fallback "tmatesoft" it yields
    // org/tmatesoft/framework/tmatesoft/view/factory.
    this.jsViewFactoryPath = parameters.getOrDefault(JS_VIEW_FACTORY_PATH_KEY, String.format("org/tmatesoft/framework/%s/view/factory", propertiesNamespace));
    // Runs last, so an override may already call the getters above and see their values.
    this.version = computeVersion();
  }

  /**
   * Subclass hook for the app version string; it is called once from the constructor, and its
   * result is what getVersion returns.
   */
  protected abstract String computeVersion();

  /**
   * Each library version is looked up from a class that library provides, except the core library,
   * which is looked up by name.
   */
  public void logComponentsVersions() {
    log.warn("app version: {}", getVersion());
    log.warn("bitbucket library version: {}", GxComponentVersion.getVersion(GxBitbucketJobService.class).toVersionString());
    log.warn("git library version: {}", GxComponentVersion.getVersion(GxGitRepository.class).toVersionString());
    log.warn("utility library version: {}", GxComponentVersion.getVersion(GxComponentVersion.class).toVersionString());
    log.warn("framework library version: {}", GxComponentVersion.getVersion(GxJobService.class).toVersionString());
    log.warn("core library version: {}", GxComponentVersion.getVersion("org.tmatesoft.gitx").toVersionString());
  }

  public String getQualifiedName() {
    return qualifiedName;
  }

  public String getServletPath() {
    return servletPath;
  }

  public String getPropertiesNamespace() {
    return propertiesNamespace;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Returns the cluster node id captured at construction and held in instanceId.
   */
  public String getNodeId() {
    return instanceId;
  }

  public String getJSViewFactoryPath() {
    return jsViewFactoryPath;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Returns an empty immutable map when the plugin or its information is null. Otherwise it
   * returns a fresh HashMap holding the descriptor parameters, or no entries if they are null.
   */
  private static Map<String, String> getParameters(PluginRetrievalService pluginRetrievalService) {
    Plugin plugin = pluginRetrievalService.getPlugin();
    if (plugin == null) {
      return Collections.emptyMap();
    }
    PluginInformation pluginInformation = plugin.getPluginInformation();
    if (pluginInformation == null) {
      return Collections.emptyMap();
    }
    Map<String, String> result = new HashMap<>();
    Map<String, String> parameters = pluginInformation.getParameters();
    if (parameters != null) {
      result.putAll(parameters);
    }
    return result;
  }
}

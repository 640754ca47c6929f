/*
 * Keeps a registry of named data sources and answers queries that combine several matchers. The
 * first matcher's source lists the candidate scopes. Each remaining matcher must then accept the
 * scope, and the data of every requested source is gathered for each surviving scope. Results are
 * grouped by source name. Registration and snapshotting lock the map, so a query runs on a copy
 * that is unaffected by later registrations.
 */
package org.tmatesoft.framework.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.framework.scheduler.FwScope;

public class FwCompositeDataSource {

  /**
   * Keyed by each source's name(); registering a second source with the same name replaces the
   * first.
   */
  private final Map<String, IFwDataSource<IFwDataMatcher, Serializable>> dataSources;

  public FwCompositeDataSource() {
    dataSources = new HashMap<>();
  }

  public void registerDataSource(IFwDataSource<IFwDataMatcher, Serializable> dataSource) {
    synchronized (dataSources) {
      dataSources.put(dataSource.name(), dataSource);
    }
  }

  private Map<String, IFwDataSource<IFwDataMatcher, Serializable>> dataSourcesCopy() {
    synchronized (dataSources) {
      return new HashMap<>(dataSources);
    }
  }

  /**
   * The matchers list must be modifiable, because its first element is removed from it; a source
   * registered under each matcher's name is expected.
   */
  public Map<String, ?> loadData(List<? extends IFwDataMatcher> matchers, List<String> sources) {
    if (matchers.isEmpty() || sources.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<String, Collection<Object>> result = new HashMap<>();

    Map<String, IFwDataSource<IFwDataMatcher, Serializable>> dataSources = dataSourcesCopy();

    IFwDataMatcher matcher = matchers.remove(0);
    IFwDataSource<IFwDataMatcher, ? extends Serializable> scopesSource = dataSources.get(matcher.name());
    scopesSource.matching(matcher)
        .forEach((scope) -> {
              for (IFwDataMatcher m : matchers) {
                IFwDataSource<IFwDataMatcher, ?> matcherSource = dataSources.get(m.name());
                // A return here only skips the current scope, since it leaves the lambda and not
                // loadData.
                if (!matcherSource.matches(scope, m)) {
                  return;
                }
              }
              for (String source : sources) {
                IFwDataSource<IFwDataMatcher, ? extends Serializable> dataSource = dataSources.get(source);
                // Unknown source names and null data are skipped, so a source with no data is
                // missing from the result rather than mapped to an empty list.
                if (dataSource == null) {
                  continue;
                }
                Object data = dataSource.data(scope);
                if (data == null) {
                  continue;
                }
                // Each source collects one entry per scope that passed every matcher.
                result.putIfAbsent(source, new ArrayList<>());
                result.get(source).add(data);
              }
            }
        );

    return result;
  }
}

/*
 * Holds a session's scope, id, named queries and per-name error strategies, and answers lookups
 * over them.
 */
package org.tmatesoft.framework.query;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.tmatesoft.framework.scope.GxScopeId;

public class GxQuerySession {

  private final GxScopeId scope;
  private final GxQuerySessionId uuid;
  private final Map<String, ? extends GxQuery> queries;
  private final Map<String, GxQueryErrorStrategy> errorStrategies;

  public GxQuerySession(GxScopeId scope,
                        GxQuerySessionId uuid,
                        Map<String, ? extends GxQuery> queries,
                        Map<String, GxQueryErrorStrategy> errorStrategies) {
    this.scope = scope;
    this.uuid = uuid;
    this.queries = queries;
    this.errorStrategies = errorStrategies;
  }

  public GxQuerySessionId getSessionId() {
    return uuid;
  }

  public Collection<String> getQueryNames(GxQuery query) {
    // Several names can map to equal queries, so all matching names are returned; an unknown query
    // gives an empty set.
    return queries.entrySet().stream()
        .filter(e -> e.getValue().equals(query))
        .map(Map.Entry::getKey)
        .collect(Collectors.toSet());
  }

  public GxQueryErrorStrategy getErrorStrategy(String name) {
    // Names without an explicit strategy abort.
    return errorStrategies.getOrDefault(name, GxQueryErrorStrategy.ABORT);
  }

  public Collection<GxQuery> getQueries() {
    // Returns a new set, so a query shared by several names appears once.
    return new HashSet<>(queries.values());
  }

  public GxScopeId getScope() {
    // A null scope means global.
    return scope != null ? scope : GxScopeId.GLOBAL;
  }

  @Override
  public String toString() {
    return "session-" + uuid.toShortString();
  }
}

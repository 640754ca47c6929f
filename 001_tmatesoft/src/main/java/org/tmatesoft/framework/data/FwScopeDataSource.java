/*
 * Data source named "scope" that enumerates the scopes of stored job descriptors, filtered by a
 * scope matcher. It also checks single scopes against that matcher and returns the scope itself as
 * its data.
 */
package org.tmatesoft.framework.data;

import java.util.stream.Stream;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwScheduleStorage;
import org.tmatesoft.framework.scheduler.FwScheduleStorageQuery;
import org.tmatesoft.framework.scheduler.FwScope;

public class FwScopeDataSource implements IFwDataSource<FwScopeMatcher, FwScope> {

  private final FwScheduleStorage scheduleStorage;

  public FwScopeDataSource(FwScheduleStorage scheduleStorage) {
    this.scheduleStorage = scheduleStorage;
  }

  @Override
  public String name() {
    return "scope";
  }

  @Override
  public Stream<FwScope> matching(FwScopeMatcher matcher) {
    // The lock covers only the query call; the stream is mapped lazily from the returned
    // collection after the lock is released.
    scheduleStorage.lock();
    try {
      return scheduleStorage.query(FwScheduleStorageQuery.select()
              .scopeId(matcher.getScopeId())
              .scopeType(matcher.getScopeType())
      ).stream().map(FwJobDescriptor::getScope);
    } finally {
      scheduleStorage.unlock();
    }
  }

  @Override
  public boolean matches(FwScope scope, FwScopeMatcher matcher) {
    // A null type or an id of 0 or less acts as a wildcard, so a matcher built as (0, null)
    // accepts every scope.
    return (matcher.getScopeType() == null || matcher.getScopeType().equals(scope.getType()))
            && (matcher.getScopeId() <= 0 || matcher.getScopeId() == scope.getId());
  }

  @Override
  public FwScope data(FwScope scope) {
    return scope;
  }

}

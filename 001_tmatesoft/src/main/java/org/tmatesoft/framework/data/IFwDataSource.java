/*
 * Contract for a named source: it lists the scopes for a matcher, tests one scope against one, and
 * supplies serializable data per scope.
 */
package org.tmatesoft.framework.data;

import java.io.Serializable;
import java.util.stream.Stream;

import org.tmatesoft.framework.scheduler.FwScope;

public interface IFwDataSource<Q extends IFwDataMatcher, D extends Serializable> {

  String name();

  Stream<FwScope> matching(Q matcher);

  boolean matches(FwScope scope, Q matcher);

  D data(FwScope scope);

}

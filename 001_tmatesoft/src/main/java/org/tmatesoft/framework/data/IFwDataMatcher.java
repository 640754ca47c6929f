/*
 * Matcher whose name() selects the data source that handles it in FwCompositeDataSource.
 */
package org.tmatesoft.framework.data;

public interface IFwDataMatcher {

  String name();

}

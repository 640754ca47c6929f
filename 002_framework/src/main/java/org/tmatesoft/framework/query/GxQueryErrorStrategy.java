/*
 * Ways to react to a failed query; GxQuerySession defaults unknown names to ABORT.
 */
package org.tmatesoft.framework.query;

public enum GxQueryErrorStrategy {
  ABORT,
  STOP,
  CONTINUE
}

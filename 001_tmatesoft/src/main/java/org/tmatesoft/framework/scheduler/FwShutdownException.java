/*
 * Adds no members. Handlers that catch FwCancelException also catch it.
 */
package org.tmatesoft.framework.scheduler;

public class FwShutdownException extends FwCancelException {
}

/*
 * Checked exception a job throws to stop its run after cancellation.
 */
package org.tmatesoft.framework.scheduler;

public class FwCancelException extends FwException {

  public FwCancelException() {
    this(null);
  }

  public FwCancelException(String message) {
    super(message);
  }
}

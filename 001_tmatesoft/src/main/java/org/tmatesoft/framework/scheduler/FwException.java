/*
 * Checked base exception for job errors, wrapping either a message or a cause.
 */
package org.tmatesoft.framework.scheduler;

public class FwException extends Exception {

  public FwException(String message) {
    super(message);
  }

  public FwException(Throwable source) {
    super(source);
  }
}

/*
 * Lifecycle states of a job. The predicates group them: six terminal states, five states that
 * count as running (including the stopping ones), and single scheduled and submitted states.
 */
package org.tmatesoft.framework.scheduler;

public enum FwJobState {
  SUBMITTED,
  SCHEDULED,
  PENDING,
  RUNNING,
  SHUTTING_DOWN,
  SHUTTING_DOWN_RESCHEDULE,
  CANCELLING,
  SHUTDOWN,
  CANCELLED,
  FAILED,
  ABORTED,
  TIMEOUT,
  COMPLETED;

  public boolean isCompleted() {
    return this == ABORTED
            || this == COMPLETED
            || this == SHUTDOWN
            || this == CANCELLED
            || this == FAILED
            || this == TIMEOUT;
  }

  /**
   * The stopping states still count as running, because the job thread has not yet reported how it
   * ended.
   */
  public boolean isRunning() {
    return this == PENDING
            || this == RUNNING
            || this == SHUTTING_DOWN_RESCHEDULE
            || this == SHUTTING_DOWN
            || this == CANCELLING;
  }

  public boolean isScheduled() {
    return this == SCHEDULED;
  }

  public boolean isSubmitted() {
    return this == SUBMITTED;
  }
}

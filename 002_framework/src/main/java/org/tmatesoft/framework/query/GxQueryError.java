/*
 * Carries a numeric error code with an optional message and cause; these errors reach session
 * queues instead of query data when execution, licensing or shutdown gets in the way.
 */
package org.tmatesoft.framework.query;

public class GxQueryError {

  public static final int GENERATOR_NOT_FOUND = 404;
  public static final int PARSE_ERROR = 500;
  public static final int GENERATOR_ERROR = 503;
  public static final int NO_QUERY_PARAM = 550;
  public static final int SCHEDULE_ERROR = 560;
  public static final int SHUTDOWN = 600;
  public static final int NO_LICENSE = 510;

  private final int errorCode;
  private final String errorMessage;
  private final Throwable stackTrace;

  public GxQueryError(int errorCode) {
    this(errorCode, null, null);
  }

  /**
   * Takes the message from the exception, so a cause without a message gives a null message.
   */
  public GxQueryError(int errorCode, Throwable exception) {
    this(errorCode, exception.getMessage(), exception);
  }

  public GxQueryError(int errorCode, String errorMessage) {
    this(errorCode, errorMessage, null);
  }

  public GxQueryError(int errorCode, String errorMessage, Throwable exception) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.stackTrace = exception;
  }

  public int getErrorCode() {
    return errorCode;
  }

  @Override
  public String toString() {
    // Built only from the code and the message, so new GxQueryError(404) prints "404 : null"; the
    // cause is not included.
    return errorCode + " : " + errorMessage;
  }
}

package com.torneno.suiteapi.common.exceptions;

/**
 * An unchecked error of the platform, with its error code and the code's arguments.
 */
public class AppianRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final ErrorCode errorCode;

  public AppianRuntimeException(ErrorCode errorCode, Object... errorCodeArgs) {
    this(null, errorCode, errorCodeArgs);
  }

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode.getMessage(errorCodeArgs), cause);
    this.errorCode = errorCode;
  }

  /**
   * Whether this exception or one of its causes is of the given class.
   */
  public boolean isDelegateInstanceOf(Class<? extends Throwable> type) {
    for (Throwable t = this; t != null; t = t.getCause()) {
      if (type.isInstance(t)) {
        return true;
      }
    }
    return false;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}

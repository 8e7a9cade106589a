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

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}

package com.torneno.object.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * An exception thrown during a failure when interacting with an Appian object.
 */
public class AppianObjectActionException extends AppianException {

  /**
   * Keeps the cause for chaining; the varargs fill the error code's message arguments.
   */
  public AppianObjectActionException(ErrorCode errorCode, Throwable cause, Object... errorCodeArgs) {
    super(errorCode, cause, errorCodeArgs);
  }

  /**
   * Same as above, but without a cause.
   */
  public AppianObjectActionException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }
}

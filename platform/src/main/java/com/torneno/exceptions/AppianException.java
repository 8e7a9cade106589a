package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * The checked error of the platform's own services (privileges, lookups, content), apart from the
 * errors of the published service API.
 */
public class AppianException extends com.torneno.suiteapi.common.exceptions.AppianException {
  private static final long serialVersionUID = 1L;

  public AppianException(String message) {
    super(message);
  }

  public AppianException(ErrorCode errorCode, Throwable cause, Object... errorCodeArgs) {
    super(errorCode, cause, errorCodeArgs);
  }
}

package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a user lacks the role an operation on an object needs. The message comes from the
 * error code and its arguments.
 */
public class InsufficientPrivilegesException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InsufficientPrivilegesException(String username, Object objectId, ErrorCode errorCode, Object... args) {
    this(username, objectId, null, errorCode, args);
  }

  public InsufficientPrivilegesException(String username, Object objectId, Throwable cause, ErrorCode errorCode,
      Object... args) {
    super(errorCode, cause, args);
  }
}

package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when no object has the given identifier. The message comes from the error code and its
 * arguments.
 */
public class ObjectNotFoundException extends AppianException {
  private static final long serialVersionUID = 1L;

  public ObjectNotFoundException(Object identifier, ErrorCode errorCode, Object... args) {
    this(identifier, null, errorCode, args);
  }

  public ObjectNotFoundException(Throwable cause, ErrorCode errorCode, Object... args) {
    this(null, cause, errorCode, args);
  }

  public ObjectNotFoundException(Object identifier, Throwable cause, ErrorCode errorCode, Object... args) {
    super(errorCode, cause, args);
  }
}

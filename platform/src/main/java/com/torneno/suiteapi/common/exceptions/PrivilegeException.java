package com.torneno.suiteapi.common.exceptions;

import com.torneno.exceptions.InsufficientPrivilegesException;

/**
 * Raised by the engines when the user lacks the privileges for an operation on an object.
 */
public class PrivilegeException extends InsufficientPrivilegesException {
  private static final long serialVersionUID = 1L;

  public PrivilegeException(String username, Object objectId, ErrorCode errorCode, Object... args) {
    super(username, objectId, errorCode, args);
  }
}

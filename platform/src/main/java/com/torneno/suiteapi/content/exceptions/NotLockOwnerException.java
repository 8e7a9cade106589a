package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when a content item is locked by another user.
 */
public class NotLockOwnerException extends AppianException {
  private static final long serialVersionUID = 1L;

  public NotLockOwnerException(String message) {
    super(message);
  }
}

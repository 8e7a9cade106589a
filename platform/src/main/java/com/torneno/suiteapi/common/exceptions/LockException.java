package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when an object is locked by another user.
 */
public class LockException extends AppianException {
  private static final long serialVersionUID = 1L;

  public LockException(String message) {
    super(message);
  }
}

package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a user does not exist.
 */
public class InvalidUserException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidUserException(String message) {
    super(message);
  }
}

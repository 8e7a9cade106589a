package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a parent group does not exist.
 */
public class InvalidParentException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidParentException(String message) {
    super(message);
  }
}

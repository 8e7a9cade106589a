package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a group attribute does not exist.
 */
public class InvalidAttributeException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidAttributeException(String message) {
    super(message);
  }
}

package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when an object is not in a state that allows the operation.
 */
public class InvalidStateException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidStateException(String message) {
    super(message);
  }
}

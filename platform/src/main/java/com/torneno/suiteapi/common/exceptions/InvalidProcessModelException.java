package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a process model does not exist.
 */
public class InvalidProcessModelException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidProcessModelException(String message) {
    super(message);
  }
}

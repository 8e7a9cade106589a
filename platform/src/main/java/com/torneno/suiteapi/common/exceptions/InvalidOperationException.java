package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when an operation is not supported.
 */
public class InvalidOperationException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidOperationException(String message) {
    super(message);
  }
}

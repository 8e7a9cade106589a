package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a process priority is not valid.
 */
public class InvalidPriorityException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidPriorityException(String message) {
    super(message);
  }
}

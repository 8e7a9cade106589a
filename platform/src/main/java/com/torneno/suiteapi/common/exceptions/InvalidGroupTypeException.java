package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a group type does not exist.
 */
public class InvalidGroupTypeException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidGroupTypeException(String message) {
    super(message);
  }
}

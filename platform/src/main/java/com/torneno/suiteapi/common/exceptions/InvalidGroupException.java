package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a group does not exist.
 */
public class InvalidGroupException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidGroupException(String message) {
    super(message);
  }
}

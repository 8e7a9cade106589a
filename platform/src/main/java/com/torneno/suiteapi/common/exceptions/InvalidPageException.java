package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a portal page does not exist.
 */
public class InvalidPageException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidPageException(String message) {
    super(message);
  }
}

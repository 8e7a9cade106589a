package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a group security map is not valid.
 */
public class InvalidSecurityMapException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidSecurityMapException(String message) {
    super(message);
  }
}

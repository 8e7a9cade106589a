package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a version of an object does not exist.
 */
public class InvalidVersionException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidVersionException(String message) {
    super(message);
  }
}

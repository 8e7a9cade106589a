package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when an object with the same uuid already exists.
 */
public class DuplicateUuidException extends AppianException {
  private static final long serialVersionUID = 1L;

  public DuplicateUuidException(String message) {
    super(message);
  }
}

package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when the server has reached its storage limit.
 */
public class StorageLimitException extends AppianException {
  private static final long serialVersionUID = 1L;

  public StorageLimitException(String message) {
    super(message);
  }
}

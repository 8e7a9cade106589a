package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a group viewing policy is not valid.
 */
public class InvalidViewingPolicyException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidViewingPolicyException(String message) {
    super(message);
  }
}

package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a group membership policy is not valid.
 */
public class InvalidMemberPolicyException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidMemberPolicyException(String message) {
    super(message);
  }
}

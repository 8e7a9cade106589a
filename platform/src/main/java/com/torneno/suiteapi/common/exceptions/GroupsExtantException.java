package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a group type cannot be deleted because groups of that type exist.
 */
public class GroupsExtantException extends AppianException {
  private static final long serialVersionUID = 1L;

  public GroupsExtantException(String message) {
    super(message);
  }
}

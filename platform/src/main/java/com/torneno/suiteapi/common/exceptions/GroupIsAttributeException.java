package com.torneno.suiteapi.common.exceptions;

import com.torneno.exceptions.AppianException;

/**
 * Raised when a group cannot be deleted because it is the value of a group attribute.
 */
public class GroupIsAttributeException extends AppianException {
  private static final long serialVersionUID = 1L;

  public GroupIsAttributeException(String message) {
    super(message);
  }
}

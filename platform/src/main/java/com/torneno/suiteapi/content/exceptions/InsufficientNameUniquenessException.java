package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when a content name is not unique in the scope asked for.
 */
public class InsufficientNameUniquenessException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InsufficientNameUniquenessException(String message) {
    super(message);
  }
}

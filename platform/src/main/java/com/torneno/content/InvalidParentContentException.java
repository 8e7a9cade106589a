package com.torneno.content;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when the parent of a new content item does not exist.
 */
public class InvalidParentContentException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidParentContentException(String message) {
    super(message);
  }
}

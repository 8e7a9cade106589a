package com.torneno.suiteapi.content.exceptions;

import com.torneno.exceptions.AppianException;

/**
 * Raised when a content item cannot be deleted because it has children.
 */
public class HasChildrenException extends AppianException {
  private static final long serialVersionUID = 1L;

  public HasChildrenException(String message) {
    super(message);
  }
}

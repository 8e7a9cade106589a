package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when a content item would be moved below itself.
 */
public class IllegalRecursionException extends AppianException {
  private static final long serialVersionUID = 1L;

  public IllegalRecursionException(String message) {
    super(message);
  }
}

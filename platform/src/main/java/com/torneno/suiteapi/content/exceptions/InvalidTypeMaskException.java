package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when a content type mask is not valid.
 */
public class InvalidTypeMaskException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidTypeMaskException(String message) {
    super(message);
  }
}

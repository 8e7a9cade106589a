package com.torneno.suiteapi.content.exceptions;

import com.torneno.exceptions.AppianException;

/**
 * Raised when a content item does not exist.
 */
public class InvalidContentException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidContentException(String message) {
    super(message);
  }
}

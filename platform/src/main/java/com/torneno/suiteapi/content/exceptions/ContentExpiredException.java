package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when a content item has expired.
 */
public class ContentExpiredException extends AppianException {
  private static final long serialVersionUID = 1L;

  public ContentExpiredException(String message) {
    super(message);
  }
}

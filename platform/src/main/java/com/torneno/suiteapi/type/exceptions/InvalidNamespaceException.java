package com.torneno.suiteapi.type.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * A data type's namespace is not valid.
 */
public class InvalidNamespaceException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidNamespaceException(String message) {
    super(message);
  }
}

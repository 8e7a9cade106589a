package com.torneno.suiteapi.type.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * A data type is not valid, or its qualified name is taken.
 */
public class InvalidTypeException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidTypeException(String message) {
    super(message);
  }
}

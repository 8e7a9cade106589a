package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when an activity class schema does not exist.
 */
public class InvalidActivityClassSchemaException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidActivityClassSchemaException(String message) {
    super(message);
  }
}

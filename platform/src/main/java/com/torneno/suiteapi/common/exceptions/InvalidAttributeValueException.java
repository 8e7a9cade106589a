package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a group attribute value is not valid for its attribute.
 */
public class InvalidAttributeValueException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidAttributeValueException(String message) {
    super(message);
  }
}

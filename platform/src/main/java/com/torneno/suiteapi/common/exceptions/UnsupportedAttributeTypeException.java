package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a group attribute type is not supported.
 */
public class UnsupportedAttributeTypeException extends AppianException {
  private static final long serialVersionUID = 1L;

  public UnsupportedAttributeTypeException(String message) {
    super(message);
  }
}

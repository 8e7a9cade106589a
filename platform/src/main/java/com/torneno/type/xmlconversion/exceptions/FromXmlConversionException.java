package com.torneno.type.xmlconversion.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * XML could not be read as a value of the expected type.
 */
public class FromXmlConversionException extends AppianException {
  private static final long serialVersionUID = 1L;

  public FromXmlConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}

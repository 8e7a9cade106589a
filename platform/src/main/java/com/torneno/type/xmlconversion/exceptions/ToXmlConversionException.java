package com.torneno.type.xmlconversion.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * A value could not be written as XML.
 */
public class ToXmlConversionException extends AppianException {
  private static final long serialVersionUID = 1L;

  public ToXmlConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}

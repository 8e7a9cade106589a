package com.torneno.common.xml;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * A value could not be converted between its typed value and its bound Java object.
 */
public class JaxbConversionException extends AppianException {
  private static final long serialVersionUID = 1L;

  public JaxbConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}

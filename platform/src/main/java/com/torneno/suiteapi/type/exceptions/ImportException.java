package com.torneno.suiteapi.type.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * An XSD or a data type could not be imported.
 */
public class ImportException extends AppianException {
  private static final long serialVersionUID = 1L;

  public ImportException(String message) {
    super(message);
  }
}

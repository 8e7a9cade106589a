package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when a page of results would be larger than allowed.
 */
public class ResultPageSizeException extends AppianException {
  private static final long serialVersionUID = 1L;

  public ResultPageSizeException(String message) {
    super(message);
  }
}

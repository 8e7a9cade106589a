package com.torneno.suiteapi.common.exceptions;

import com.torneno.exceptions.AppianException;

/**
 * Raised when a system group cannot be changed or deleted.
 */
public class SystemGroupException extends AppianException {
  private static final long serialVersionUID = 1L;

  public SystemGroupException(String message) {
    super(message);
  }
}

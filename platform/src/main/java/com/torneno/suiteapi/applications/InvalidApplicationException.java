package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * An application, or a change to one, that is not valid.
 */
public class InvalidApplicationException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidApplicationException(String message) {
    super(message);
  }
}

package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * An application action that is not valid, such as one without a label or process model.
 */
public class InvalidActionException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidActionException(String message) {
    super(message);
  }
}

package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * No action of the application has the given uuid.
 */
public class ActionNotFoundException extends AppianException {
  private static final long serialVersionUID = 1L;

  public ActionNotFoundException(String message) {
    super(message);
  }
}

package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * A navigation item of an application that is not valid.
 */
public class InvalidNavigationItemException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidNavigationItemException(String message) {
    super(message);
  }
}

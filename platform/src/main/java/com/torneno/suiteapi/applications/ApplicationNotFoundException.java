package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * No application has the given id or uuid.
 */
public class ApplicationNotFoundException extends AppianException {
  private static final long serialVersionUID = 1L;

  public ApplicationNotFoundException(String message) {
    super(message);
  }
}

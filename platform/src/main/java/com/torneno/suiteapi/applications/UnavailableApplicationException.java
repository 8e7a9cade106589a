package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * An application that can't be changed now, such as one being changed by another user.
 */
public class UnavailableApplicationException extends AppianException {
  private static final long serialVersionUID = 1L;

  public UnavailableApplicationException(String message) {
    super(message);
  }
}

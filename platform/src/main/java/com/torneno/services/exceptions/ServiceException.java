package com.torneno.services.exceptions;

/**
 * An engine service failed for a reason its interface does not declare.
 */
public class ServiceException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}

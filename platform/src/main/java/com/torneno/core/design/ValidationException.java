package com.torneno.core.design;

/**
 * A design object failed validation, for example a process model that cannot be published.
 */
public class ValidationException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ValidationException(String message) {
    super(message);
  }
}

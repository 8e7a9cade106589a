package com.torneno.kougar.mapper.exceptions;

/**
 * Wraps a checked exception that a remote service threw but its interface does not declare.
 */
public class UndeclaredException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UndeclaredException(Throwable cause) {
    super(cause);
  }
}

package com.torneno.ix;

/**
 * The failure to export or import one object.
 */
public class TransportException extends Exception {
  private static final long serialVersionUID = 1L;

  public TransportException(String message, Throwable cause) {
    super(message, cause);
  }
}

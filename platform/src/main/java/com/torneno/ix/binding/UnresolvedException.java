package com.torneno.ix.binding;

/**
 * A reference to an object that is not on this system.
 */
public class UnresolvedException extends Exception {
  private static final long serialVersionUID = 1L;

  public UnresolvedException(String message) {
    super(message);
  }
}

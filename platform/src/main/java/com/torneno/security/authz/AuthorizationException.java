package com.torneno.security.authz;

/**
 * Thrown when the current user is not authorized for an operation.
 */
public class AuthorizationException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public AuthorizationException(String message) {
    super(message);
  }
}

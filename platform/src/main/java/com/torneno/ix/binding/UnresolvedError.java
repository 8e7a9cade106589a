/*
 * Wraps an UnresolvedException in an unchecked error so it can cross code that cannot throw
 * checked exceptions; the caller unwraps it with getUnresolvedException.
 */
package com.torneno.ix.binding;

/**
 * An {@link UnresolvedException} thrown where a checked exception can't be.
 */
public class UnresolvedError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final UnresolvedException unresolvedException;

  public UnresolvedError(UnresolvedException unresolvedException) {
    // The message and the cause both come from the wrapped exception, so getCause and
    // getUnresolvedException return the same object.
    super(unresolvedException.getMessage(), unresolvedException);
    this.unresolvedException = unresolvedException;
  }

  public UnresolvedException getUnresolvedException() {
    return unresolvedException;
  }
}

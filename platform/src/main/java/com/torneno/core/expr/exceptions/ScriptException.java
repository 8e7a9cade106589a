/*
 * Unchecked exception for an expression that could not be evaluated, optionally with a cause;
 * ParameterCountException extends it.
 */
package com.torneno.core.expr.exceptions;

/**
 * An expression could not be evaluated.
 */
public class ScriptException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(String message, Throwable cause) {
    super(message, cause);
  }
}

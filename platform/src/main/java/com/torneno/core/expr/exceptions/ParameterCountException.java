package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;

/**
 * A function was called with too few or too many arguments.
 */
public class ParameterCountException extends ScriptException {
  private static final long serialVersionUID = 1L;

  public ParameterCountException(String message) {
    super(message);
  }

  /**
   * Throws unless there are between min and max arguments; a missing array counts as none.
   */
  public static void checkBackwardsCompatible(Value[] args, int min, int max) {
    int count = args == null ? 0 : args.length;
    if (count < min || count > max) {
      throw new ParameterCountException("Expected " + (min == max ? String.valueOf(min) : min + " to " + max)
        + " parameters, but found " + count);
    }
  }
}

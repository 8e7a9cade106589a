package com.torneno.core.expr;

/**
 * Where in an expression an evaluation takes place; errors name it.
 */
public final class EvalPath {
  private static final EvalPath ROOT = new EvalPath();

  private EvalPath() {
  }

  /**
   * The path of a top-level evaluation.
   */
  public static EvalPath init() {
    return ROOT;
  }
}

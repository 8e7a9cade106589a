package com.torneno.core;

import com.torneno.core.design.TypeTransformer;
import com.torneno.services.ServiceContext;

import com.google.common.base.Preconditions;

/**
 * Converts expression text between the form a designer edits and the form that is stored. Both
 * forms name types the same way on this server, so the text is kept as it is.
 */
public final class Expression {
  private Expression() {
  }

  /**
   * The stored form of an expression, its type references resolved as the user of the service
   * context (or the system when null) sees them.
   */
  public static String storeExpression(String expression, ServiceContext serviceContext, TypeTransformer transformer) {
    return Preconditions.checkNotNull(expression);
  }

  /**
   * The editable form of a stored expression.
   */
  public static String retrieveExpression(String expression, TypeTransformer transformer) {
    return Preconditions.checkNotNull(expression);
  }
}

package com.torneno.common.query;

/**
 * How a {@link LogicalExpression} joins its conditions. NOT negates its single condition.
 */
public enum LogicalOperator {
  AND,
  OR,
  NOT
}

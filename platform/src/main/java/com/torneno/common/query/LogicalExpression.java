/*
 * An immutable node that joins child conditions under one logical operator. Children can be
 * further expressions, so conditions nest into a tree. Equality compares the operator and the
 * children in order.
 */
package com.torneno.common.query;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Conditions joined by a {@link LogicalOperator}. An AND with no conditions matches everything.
 */
public class LogicalExpression implements Criteria {
  private final LogicalOperator operator;
  private final List<Criteria> conditions;

  public LogicalExpression(LogicalOperator operator, List<Criteria> conditions) {
    this.operator = operator;
    // The conditions are copied into an immutable list, which rejects null elements, so later
    // changes to the caller's list do not affect this node.
    this.conditions = ImmutableList.copyOf(conditions);
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public List<Criteria> getConditions() {
    return conditions;
  }

  @Override
  public boolean equals(Object o) {
    // Order matters: AND of [a, b] is not equal to AND of [b, a].
    return o instanceof LogicalExpression && operator == ((LogicalExpression) o).operator
      && conditions.equals(((LogicalExpression) o).conditions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(operator, conditions);
  }

  @Override
  public String toString() {
    // For example, an OR over two filters prints as "OR[x EQUALS 1, y EQUALS 2]".
    return operator + conditions.toString();
  }
}

/*
 * Walks a criteria tree depth-first and rebuilds it through a CriteriaVisitor, so one walker
 * serves collecting, rewriting and pruning visitors alike. Each child is reduced before its
 * parent: nested logical expressions are kept as returned, and filter leaves are folded into the
 * parent's condition list by the visitor's per-operator hooks. A null result means "matches
 * nothing" and spreads upward through AND, and through any hook that returns a null list. The
 * visitor's or, and and not methods then build the final node from the reduced list.
 */
package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Type parameter T is the concrete Filter type the visitor handles; leaves are cast to it
 * unchecked.
 */
public class CriteriaVisitorRunner<T extends Filter> {

  private final CriteriaVisitor<T> criteriaVisitor;

  public CriteriaVisitorRunner(CriteriaVisitor<T> criteriaVisitor) {
    this.criteriaVisitor = criteriaVisitor;
  }

  /**
   * Returns the rebuilt criteria, or null when the visitor prunes it away. Example: AND(f1, f2)
   * where the visitor's filter method returns null for f2 gives null for the whole AND.
   */
  public Criteria run(Criteria criteria) {
    if (criteria instanceof LogicalExpression) {
      LogicalExpression logicalExpression = (LogicalExpression) criteria;
      List<Criteria> conditions = logicalExpression.getConditions();
      List<Criteria> reducedConditions = Lists.newArrayListWithExpectedSize(conditions.size());

      LogicalOperator operator = logicalExpression.getOperator();
      for ( Criteria condition : conditions ) {
        // A child may come back null; null is not a LogicalExpression, so it takes the leaf branch
        // below as a null filter.
        Criteria reducedCriteria = run(condition);
        if (reducedCriteria instanceof LogicalExpression) {
          reducedConditions.add(reducedCriteria);
        } else {
          T filter = (T) reducedCriteria;
          switch (operator) {
            case OR:
              // OR passes a null filter to the visitor instead of stopping, so one empty branch
              // does not empty the whole disjunction.
              reducedConditions = criteriaVisitor.onOrFilter(reducedConditions, filter);
              break;
            case AND:
              // One conjunct that matches nothing makes the whole AND match nothing.
              if (filter == null) {
                return null;
              }
              reducedConditions = criteriaVisitor.onAndFilter(reducedConditions, filter);
              break;
            case NOT:
              // The negation of a branch that matches nothing matches everything: an empty AND.
              if (filter == null) {
                return criteriaVisitor.and(Lists.<Criteria>newArrayList());
              }
              reducedConditions = criteriaVisitor.onNotFilter(reducedConditions, filter);
              break;
            default:
          }
        }
        // Visitor hooks may return null to declare the whole expression empty; this stops the loop
        // at once.
        if(reducedConditions == null){
          return null;
        }
      }

      switch (operator) {
        case OR:
          return criteriaVisitor.or(reducedConditions);
        case AND:
          return criteriaVisitor.and(reducedConditions);
        case NOT:
          // Checked after reduction, so a visitor hook that adds or merges entries can also
          // trigger this.
          if(reducedConditions.size() != 1){
            throw new IllegalArgumentException("Not Logical Expression only supports single condition");
          }
          return criteriaVisitor.not(reducedConditions.get(0));
        default:
          throw new IllegalArgumentException("Invalid Logical Operator: " + operator);
      }
    } else if (criteria instanceof Filter) {
      return criteriaVisitor.filter((T)criteria);
    } else {
      throw new IllegalArgumentException("Only supports Filter or LogicalExpression implementations of Criteria");
    }
  }
}

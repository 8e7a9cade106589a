package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.Search;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>
 * Reduces a {@link Criteria} by reducing each contained {@link Filter} with a {@link FilterReducer}.
 * </p>
 * <p>
 * Only supports:
 * <ul>
 * <li>{@link LogicalExpression}</li>
 * <li>{@link Filter}</li>
 * <li>{@link Search}, if search is supported</li>
 * </ul>
 * </p>
 */
@Deprecated
public class CriteriaReducer {

  private final FilterReducer reducer;
  private final boolean searchSupported;

  private static final Class LOG_CLASS = CriteriaReducer.class;

  /**
   * Default constructor.
   *
   * @param reducer the {@link FilterReducer} used to reduce filters.
   * @param searchSupported whether {@link Search} criteria are accepted.
   */
  public CriteriaReducer(FilterReducer reducer, boolean searchSupported) {
    this.reducer = reducer;
    this.searchSupported = searchSupported;
  }

  /**
   * Reduce an instance of {@link Criteria}.
   *
   * @param criteria to reduce.
   * @return the reduced value (which may be <code>null</code>).
   * @throws NullPointerException if <code>criteria</code> is NULL
   * @throws IllegalArgumentException if an unsupported <code>criteria</code> or logical operator appears
   */
  public Criteria reduce(Criteria criteria) {
    FeatureContext.beginMethod(LOG_CLASS, "reduce");
    try {
      return reduceInner(criteria);
    } finally {
      FeatureContext.endMethod();
    }
  }

  private String supported() {
    return searchSupported ? "Only supports Filter, LogicalExpression or Search implementations of Criteria"
        : "Only supports Filter or LogicalExpression implementations of Criteria";
  }

  /**
   * AND returns null as soon as any condition reduces to null. OR drops conditions that reduce to
   * null. Either returns null when nothing remains, and a single remaining condition is returned
   * without a wrapper. Nested conditions go back through reduce, so every level is timed
   * separately.
   */
  private Criteria reduceInner(Criteria criteria) {
    if (criteria == null) {
      throw new NullPointerException(supported() + ", but received null");
    } else if (criteria instanceof LogicalExpression) {

      LogicalExpression logicalExpression = (LogicalExpression)criteria;
      List<Criteria> conditions = logicalExpression.getConditions();
      List<Criteria> reducedConditions = Lists.newArrayListWithExpectedSize(conditions.size());

      LogicalOperator operator = logicalExpression.getOperator();
      if (operator == LogicalOperator.AND) {
        for (Criteria condition : conditions) {
          Criteria reducedCondition = this.reduce(condition);
          // The remaining AND conditions are not reduced once one comes back null.
          if (reducedCondition == null) {
            return null;
          } else {
            reducedConditions.add(reducedCondition);
          }
        }

        if (reducedConditions.isEmpty()) {
          return null;
        } else if (reducedConditions.size() == 1) {
          return reducedConditions.get(0);
        }
        return TypedValueQuery.TypedValueBuilder.LogicalOp.and(reducedConditions);
      } else if (operator == LogicalOperator.OR) {
        for (Criteria condition : conditions) {
          Criteria reducedCondition = this.reduce(condition);
          if (reducedCondition != null) {
            reducedConditions.add(reducedCondition);
          }
        }

        if (reducedConditions.isEmpty()) {
          return null;
        } else if (reducedConditions.size() == 1) {
          return reducedConditions.get(0);
        }
        return TypedValueQuery.TypedValueBuilder.LogicalOp.or(reducedConditions);
      } else if (operator == LogicalOperator.NOT) {
        // NOT uses only the first condition; an empty condition list throws
        // IndexOutOfBoundsException from get.
        Criteria reducedCondition = this.reduce(conditions.get(0));

        if (reducedCondition != null) {
          return TypedValueQuery.TypedValueBuilder.LogicalOp.not(reducedCondition);
        } else {
          return null;
        }
      }
      throw new IllegalArgumentException("Invalid Logical Operator: " + operator);
    } else if (criteria instanceof Filter) {
      Filter filter = (Filter)criteria;
      // The FilterReducer's result, including null, is returned unchanged and handled by the
      // logical rules above.
      return reducer.reduce(filter);
    } else if (searchSupported && criteria instanceof Search) {
      Search search = (Search)criteria;
      // Search criteria pass through unreduced; when search is not supported they fall through to
      // the exception below.
      return search;
    }
    throw new IllegalArgumentException(supported() + ", but received [" + criteria.getClass() + "]");
  }

  @Override
  public String toString() {
    return "[CriteriaReducer: reducer=" + reducer + ", searchSupported=" + searchSupported + "]";
  }
}

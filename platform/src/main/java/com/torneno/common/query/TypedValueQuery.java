/*
 * Builds queries whose filter values are TypedValues. The builder collects a projection, criteria
 * and paging in any order, and build hands whatever was set to the query, with null for any part
 * never set. FilterOpLiteral makes filters on a single field and LogicalOp joins conditions into
 * logical expressions, which are then passed to criteria.
 */
package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A {@link Query} whose filter values are {@link TypedValue}s, with its builders.
 */
public class TypedValueQuery extends Query<TypedValue> {

  public TypedValueQuery(Projection projection, Criteria criteria, PagingInfo pagingInfo) {
    super(projection, criteria, pagingInfo);
  }

  public static TypedValueBuilder builder() {
    return new TypedValueBuilder();
  }

  /**
   * Builds a query: the selected columns, the criteria and the page.
   */
  public static class TypedValueBuilder {
    private Projection projection;
    private Criteria criteria;
    private PagingInfo pagingInfo;

    public TypedValueBuilder select(String... fields) {
      // Each field name becomes one Column, in the given order; a later select replaces the
      // earlier projection rather than adding to it.
      projection = new Projection(Arrays.stream(fields).map(Column::new).collect(Collectors.toList()));
      return this;
    }

    public TypedValueBuilder criteria(Criteria criteria) {
      // Replaces any earlier criteria, so several conditions must first be joined with LogicalOp.
      this.criteria = criteria;
      return this;
    }

    public TypedValueBuilder page(PagingInfo pagingInfo) {
      this.pagingInfo = pagingInfo;
      return this;
    }

    public TypedValueBuilder page(int startIndex, int batchSize) {
      // Wraps the two numbers in a PagingInfo; for example page(20, 10) asks for ten rows starting
      // at index 20.
      return page(new PagingInfo(startIndex, batchSize));
    }

    public TypedValueQuery build() {
      // Only the last value given for each part counts, and parts never set reach the query as
      // null.
      return new TypedValueQuery(projection, criteria, pagingInfo);
    }

    /**
     * Builds filters on one field.
     */
    public static final class FilterOpLiteral {
      private FilterOpLiteral() {
      }

      public static TypedValueFilter filter(String field, FilterOperator operator, TypedValue value) {
        return new TypedValueFilter(field, operator, value);
      }

      public static TypedValueFilter newFilter(String field, FilterOperator operator, TypedValue value) {
        return filter(field, operator, value);
      }

      public static TypedValueFilter eq(String field, TypedValue value) {
        return filter(field, FilterOperator.EQUALS, value);
      }

      public static TypedValueFilter equal(String field, TypedValue value) {
        return eq(field, value);
      }

      public static TypedValueFilter neq(String field, TypedValue value) {
        return filter(field, FilterOperator.NOT_EQUALS, value);
      }

      /**
       * All candidate values travel in this one TypedValue rather than as separate arguments.
       */
      public static TypedValueFilter in(String field, TypedValue values) {
        return filter(field, FilterOperator.IN, values);
      }

      public static TypedValueFilter startsWith(String field, TypedValue prefix) {
        return filter(field, FilterOperator.STARTS_WITH, prefix);
      }

      public static TypedValueFilter includes(String field, TypedValue part) {
        return filter(field, FilterOperator.INCLUDES, part);
      }
    }

    /**
     * Joins conditions. AND and OR leave out null conditions.
     */
    public static final class LogicalOp {
      private LogicalOp() {
      }

      public static LogicalExpression and(Criteria... conditions) {
        // Arrays.asList keeps null entries here; join drops them afterwards.
        return and(Arrays.asList(conditions));
      }

      public static LogicalExpression and(List<Criteria> conditions) {
        return join(LogicalOperator.AND, conditions);
      }

      public static LogicalExpression or(Criteria... conditions) {
        return or(Arrays.asList(conditions));
      }

      public static LogicalExpression or(List<Criteria> conditions) {
        return join(LogicalOperator.OR, conditions);
      }

      public static LogicalExpression not(Criteria condition) {
        // Wraps exactly one condition and, unlike and and or, does not drop it when it is null.
        return new LogicalExpression(LogicalOperator.NOT, Arrays.asList(condition));
      }

      private static LogicalExpression join(LogicalOperator operator, List<Criteria> conditions) {
        // Nulls are filtered out, so and(a, null, b) gives an AND over a and b, and and(null)
        // gives an AND with no conditions.
        return new LogicalExpression(operator, conditions.stream().filter(Objects::nonNull).collect(Collectors.toList()));
      }
    }
  }
}

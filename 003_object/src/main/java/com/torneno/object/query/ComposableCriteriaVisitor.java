/*
 * Implements the criteria visitor by forwarding each callback to one of three pluggable parts: a
 * list builder that collects child filters for an and, or or not, a logical expression visitor
 * that combines collected criteria, and a filter visitor that turns one filter into a criteria.
 * The visitor keeps no state beyond these parts. The nested default classes give typed value
 * versions of each part, and TvBuilder starts from those defaults, lets any part be swapped, and
 * builds the visitor.
 */
package com.torneno.object.query;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.object.CriteriaVisitor;

import java.util.List;

/**
 * A generic visitor that delegates to specialized classes for each visited type.
 */
public class ComposableCriteriaVisitor<T extends Filter> implements CriteriaVisitor<T>{

  private final CriteriaListBuilder<T> criteriaListBuilder;

  private final LogicalExpressionVisitor logicalExpressionBuilder;

  private final FilterVisitor<T> filterVisitor;

  /**
   * The parameters are raw types, so the compiler does not tie the parts to T; callers must pass
   * parts built for the same filter type.
   */
  public ComposableCriteriaVisitor(CriteriaListBuilder criteriaListBuilder, LogicalExpressionVisitor logicalExpressionBuilder, FilterVisitor filterVisitor) {
    this.criteriaListBuilder = criteriaListBuilder;
    this.logicalExpressionBuilder = logicalExpressionBuilder;
    this.filterVisitor = filterVisitor;
  }

  /**
   * The three on*Filter callbacks hand the caller's list and filter to the list builder and return
   * whatever list it returns.
   */
  @Override
  public List<Criteria> onAndFilter(List<Criteria> existing, T filter) {
    return criteriaListBuilder.onAndFilter(existing, filter);
  }

  @Override
  public List<Criteria> onOrFilter(List<Criteria> existing, T filter) {
    return criteriaListBuilder.onOrFilter(existing, filter);
  }

  @Override
  public List<Criteria> onNotFilter(List<Criteria> existing, T filter) {
    return criteriaListBuilder.onNotFilter(existing, filter);
  }

  /**
   * The and, or and not callbacks go to the logical expression visitor, and filter goes to the
   * filter visitor.
   */
  @Override
  public Criteria and(List<Criteria> criteria) {
    return logicalExpressionBuilder.and(criteria);
  }

  @Override
  public Criteria or(List<Criteria> criteria) {
    return logicalExpressionBuilder.or(criteria);
  }

  @Override
  public Criteria not(Criteria criteria) {
    return logicalExpressionBuilder.not(criteria);
  }

  @Override
  public Criteria filter(T filter) {
    return filterVisitor.filter(filter);
  }

  /**
   * All three callbacks do the same thing, adding the filter as is, so any and, or or not grouping
   * must come from the logical expression visitor.
   */
  public static class DefaultCriteriaTvListBuilder implements CriteriaListBuilder<TypedValueFilter>{

    @Override
    public List<Criteria> onAndFilter(List<Criteria> existing, TypedValueFilter filter) {
      // Appends to the caller's list and returns that same list, so the list must be mutable and
      // is changed in place.
      existing.add(filter);
      return existing;
    }

    @Override
    public List<Criteria> onOrFilter(List<Criteria> existing, TypedValueFilter filter) {
      existing.add(filter);
      return existing;
    }

    @Override
    public List<Criteria> onNotFilter(List<Criteria> existing, TypedValueFilter filter) {
      existing.add(filter);
      return existing;
    }
  }

  /**
   * Combines criteria with TypedValueQuery's LogicalOp helpers.
   */
  public static class DefaultLogicalExpressionTvVisitor implements LogicalExpressionVisitor {

    @Override
    public Criteria and(List<Criteria> criteria) {
      return TypedValueQuery.TypedValueBuilder.LogicalOp.and(criteria);
    }

    @Override
    public Criteria or(List<Criteria> criteria) {
      return TypedValueQuery.TypedValueBuilder.LogicalOp.or(criteria);
    }

    @Override
    public Criteria not(Criteria criteria) {
      return TypedValueQuery.TypedValueBuilder.LogicalOp.not(criteria);
    }
  }

  public static class DefaultFilterTvVisitor implements FilterVisitor<TypedValueFilter> {

    @Override
    public Criteria filter(TypedValueFilter filter) {
      // A TypedValueFilter is already a Criteria, so it passes through unchanged.
      return filter;
    }
  }

  /**
   * Builds a typed value visitor from the default parts, replacing any part set through the fluent
   * setters.
   */
  public static class TvBuilder {

    /**
     * The default classes have no fields, so one shared instance of each can serve every built
     * visitor.
     */
    private static final CriteriaListBuilder<TypedValueFilter> LIST_BUILDER = new DefaultCriteriaTvListBuilder();
    private static final LogicalExpressionVisitor LE_VISITOR = new DefaultLogicalExpressionTvVisitor();
    private static final FilterVisitor<TypedValueFilter> FILTER_VISITOR = new DefaultFilterTvVisitor();

    /**
     * Each part starts at its default, and any part not replaced through a setter keeps it.
     */
    private CriteriaListBuilder<TypedValueFilter> criteriaListBuilder = TvBuilder.LIST_BUILDER;
    private LogicalExpressionVisitor logicalExpressionBuilder = TvBuilder.LE_VISITOR;
    private FilterVisitor<TypedValueFilter> filterVisitor = TvBuilder.FILTER_VISITOR;

    public TvBuilder() {
    }

    public TvBuilder listBuilder(CriteriaListBuilder<TypedValueFilter> criteriaListBuilder) {
      this.criteriaListBuilder = criteriaListBuilder;
      return this;
    }

    public TvBuilder leVisitor(LogicalExpressionVisitor logicalExpressionVisitor) {
      this.logicalExpressionBuilder = logicalExpressionVisitor;
      return this;
    }

    public TvBuilder filterVisitor(FilterVisitor<TypedValueFilter> filterVisitor) {
      this.filterVisitor = filterVisitor;
      return this;
    }

    /**
     * Each call builds a new visitor from the current parts, so later setter calls leave visitors
     * already built unchanged.
     */
    public ComposableCriteriaVisitor<TypedValueFilter> build() {
      return new ComposableCriteriaVisitor<TypedValueFilter>(criteriaListBuilder, logicalExpressionBuilder, filterVisitor);
    }
  }

  /**
   * For example, tvBuilder().build() gives a visitor made only of the three typed value defaults.
   */
  public static TvBuilder tvBuilder() {
    return new TvBuilder();
  }

  public static interface FilterVisitor<T extends Filter> {
    Criteria filter(T filter);
  }

  public static interface LogicalExpressionVisitor {
    Criteria and(List<Criteria> criteria);

    Criteria or(List<Criteria> criteria);

    Criteria not(Criteria criteria);
  }

  /**
   * Implementations receive the list built so far and return the list to use next, which may be
   * the same list.
   */
  public static interface CriteriaListBuilder<T extends Filter> {
    List<Criteria> onAndFilter(List<Criteria> existing, T filter);

    List<Criteria> onOrFilter(List<Criteria> existing, T filter);

    List<Criteria> onNotFilter(List<Criteria> existing, T filter);
  }
}

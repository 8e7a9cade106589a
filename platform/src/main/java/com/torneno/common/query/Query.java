package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

/**
 * A query: the columns to return (all when it is not a projection), the criteria rows must meet
 * (none when null) and the page to return. T is the type of the filter values.
 */
public class Query<T> {
  private final Projection projection;
  private final Criteria criteria;
  private final PagingInfo pagingInfo;

  public Query(Projection projection, Criteria criteria, PagingInfo pagingInfo) {
    this.projection = projection;
    this.criteria = criteria;
    this.pagingInfo = pagingInfo;
  }

  public boolean isProjection() {
    return projection != null;
  }

  public Projection getProjection() {
    return projection;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  @Override
  public String toString() {
    return "Query[" + (projection == null ? "*" : projection.getColumns().stream().map(Column::getField).toList())
      + " where " + criteria + "]";
  }
}

package com.torneno.common.query;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.and;

import java.util.ArrayList;
import java.util.List;

/**
 * A criteria split into its keyword search (a {@link Search} on its own or directly under a
 * top-level AND) and the remaining criteria.
 */
public final class SearchAndCriteria {
  private final String searchQuery;
  private final Criteria criteria;

  private SearchAndCriteria(String searchQuery, Criteria criteria) {
    this.searchQuery = searchQuery;
    this.criteria = criteria;
  }

  public static SearchAndCriteria getSearchFilterAndCriteria(Criteria criteria) {
    if (criteria instanceof Search) {
      return new SearchAndCriteria(((Search) criteria).getQuery(), null);
    }
    if (criteria instanceof LogicalExpression && ((LogicalExpression) criteria).getOperator() == LogicalOperator.AND) {
      String query = null;
      List<Criteria> rest = new ArrayList<>();
      for (Criteria condition : ((LogicalExpression) criteria).getConditions()) {
        if (query == null && condition instanceof Search) {
          query = ((Search) condition).getQuery();
        } else {
          rest.add(condition);
        }
      }
      if (query != null) {
        return new SearchAndCriteria(query, rest.isEmpty() ? null : rest.size() == 1 ? rest.get(0) : and(rest));
      }
    }
    return new SearchAndCriteria(null, criteria);
  }

  /**
   * The search's keywords, or null when the criteria hold no search.
   */
  public String getSearchQuery() {
    return searchQuery;
  }

  /**
   * The criteria without the search, or null when nothing else remains.
   */
  public Criteria getCriteria() {
    return criteria;
  }
}

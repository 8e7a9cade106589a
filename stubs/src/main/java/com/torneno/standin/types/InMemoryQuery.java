// Stands in for the query engines of the type engine and the data source registry: criteria,
// keyword search, sort and paging over objects held in memory.
package com.torneno.standin.types;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Search;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.query.SearchRelevance;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Matches, sorts and pages rows, each row giving its value of a field by the field's name.
 */
final class InMemoryQuery {
  private InMemoryQuery() {
  }

  /**
   * Whether the row meets the criteria; a search matches rows whose "name" holds its text.
   */
  static boolean matches(Criteria criteria, Function<String, Object> row) {
    if (criteria == null) {
      return true;
    }
    if (criteria instanceof LogicalExpression) {
      LogicalExpression e = (LogicalExpression) criteria;
      switch (e.getOperator()) {
        case OR:
          return e.getConditions().stream().anyMatch(c -> matches(c, row));
        case NOT:
          return !matches(e.getConditions().get(0), row);
        default:
          return e.getConditions().stream().allMatch(c -> matches(c, row));
      }
    }
    if (criteria instanceof Search) {
      return rank((Search) criteria, row) != SearchRelevance.IGNORED.getEngineRanking();
    }
    Filter<?> filter = (Filter<?>) criteria;
    Object actual = raw(row.apply(filter.getField()));
    List<Object> expected = new ArrayList<>();
    flatten(filter.getValue(), expected);
    Object first = expected.isEmpty() ? null : expected.get(0);
    switch (filter.getOperator()) {
      case EQUALS:
      case IN:
        return expected.stream().anyMatch(v -> compare(actual, v) == 0);
      case NOT_EQUALS:
        return expected.stream().noneMatch(v -> compare(actual, v) == 0);
      case LESS_EQUALS_THAN:
        return actual != null && compare(actual, first) <= 0;
      case GREATER_EQUALS_THAN:
        return actual != null && compare(actual, first) >= 0;
      case STARTS_WITH:
        return actual != null && first != null && text(actual).startsWith(text(first));
      default:
        return actual != null && first != null && text(actual).contains(text(first));
    }
  }

  /**
   * The first search in the criteria, or null.
   */
  static Search search(Criteria criteria) {
    if (criteria instanceof Search) {
      return (Search) criteria;
    }
    if (criteria instanceof LogicalExpression) {
      for (Criteria c : ((LogicalExpression) criteria).getConditions()) {
        Search s = search(c);
        if (s != null) {
          return s;
        }
      }
    }
    return null;
  }

  /**
   * The engine rank of a row for a search: its name starts with the text, holds it, or neither.
   */
  static int rank(Search search, Function<String, Object> row) {
    Object name = raw(row.apply("name"));
    String q = search.getQuery() == null ? "" : search.getQuery().trim().toLowerCase();
    SearchRelevance r = name == null ? SearchRelevance.IGNORED : text(name).startsWith(q)
      ? SearchRelevance.NAME_STARTS_WITH : text(name).contains(q) ? SearchRelevance.NAME_CONTAINS : SearchRelevance.IGNORED;
    return r.getEngineRanking();
  }

  /**
   * The order of the paging's sort fields, each compared as {@link #compare} does.
   */
  static Comparator<Function<String, Object>> order(PagingInfo paging) {
    Comparator<Function<String, Object>> order = (a, b) -> 0;
    for (SortInfo sort : paging == null || paging.getSort() == null ? List.<SortInfo>of() : paging.getSort()) {
      Comparator<Function<String, Object>> field = (a, b) -> compare(raw(a.apply(sort.getField())), raw(b.apply(sort.getField())));
      order = order.thenComparing(sort.isAscending() ? field : field.reversed());
    }
    return order;
  }

  /**
   * The page of the rows that the paging asks for; its start index counts from 1 (0 is the first).
   */
  static <R> List<R> page(List<R> rows, PagingInfo paging) {
    int start = paging == null ? 0 : Math.min(rows.size(), Math.max(0, paging.getStartIndex() - 1));
    int end = paging == null || paging.getBatchSize() < 0 ? rows.size()
      : Math.min(rows.size(), start + paging.getBatchSize());
    return new ArrayList<>(rows.subList(start, end));
  }

  private static Object raw(Object v) {
    while (v instanceof Value || v instanceof TypedValue) {
      v = v instanceof Value ? ((Value<?>) v).getValue() : ((TypedValue) v).getValue();
    }
    return v instanceof Type ? ((Type<?>) v).getTypeId() : v instanceof Boolean ? (Boolean) v ? 1 : 0 : v;
  }

  private static void flatten(Object v, List<Object> into) {
    v = raw(v);
    if (v instanceof Object[]) {
      for (Object o : (Object[]) v) {
        flatten(o, into);
      }
    } else {
      into.add(v);
    }
  }

  /**
   * Compares numbers by value and anything else by its text, ignoring case; null comes first.
   */
  private static int compare(Object a, Object b) {
    a = raw(a);
    b = raw(b);
    if (a == null || b == null) {
      return a == b ? 0 : a == null ? -1 : 1;
    }
    if (a instanceof Number && b instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    return text(a).compareTo(text(b));
  }

  private static String text(Object v) {
    return String.valueOf(raw(v)).toLowerCase();
  }
}

/*
 * Part of the process engines' stand-ins (process design, execution and analytics engines): the
 * rows an engine gives the object selection for what it holds, and their criteria, keyword
 * search, sort and paging.
 */
package com.torneno.standin.process;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.Search;
import com.torneno.common.query.SearchAndCriteria;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.query.SearchRelevance;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Rows of object properties by parameter name, and the page of them a query selects.
 */
final class ProcessRows {
  static final int VIEW = 1;
  static final int EDIT = 2;
  static final int ADMIN = 3;

  private ProcessRows() {
  }

  /**
   * The properties every held object has; level is what the current user may do with it.
   */
  static Map<String, Value> row(Type<Integer> type, String typeKey, Long id, String uuid, String name,
      String description, String creator, long createdAt, String modifier, long modifiedAt, int level) {
    Map<String, Value> row = new HashMap<>();
    row.put(ObjectPropertyName.ID.getParameterName(), type.valueOf(id.intValue()));
    put(row, ObjectPropertyName.UUID, uuid);
    put(row, ObjectPropertyName.NAME, name);
    put(row, ObjectPropertyName.ANNOTATED_NAME, name);
    put(row, ObjectPropertyName.DESCRIPTION, description);
    put(row, ObjectPropertyName.TYPE, type);
    put(row, ObjectPropertyName.TYPE_ID, type.getTypeId().intValue());
    row.put(ObjectPropertyName.OBJECT_TYPE_FILTER.getParameterName(), Type.STRING.valueOf(typeKey));
    put(row, ObjectPropertyName.CREATOR, creator);
    put(row, ObjectPropertyName.CREATED_AT, (double) createdAt);
    put(row, ObjectPropertyName.MODIFIER, modifier);
    put(row, ObjectPropertyName.MODIFIED_AT, (double) modifiedAt);
    put(row, ObjectPropertyName.CAN_ADMIN, level >= ADMIN ? 1 : 0);
    put(row, ObjectPropertyName.CAN_EDIT, level >= EDIT ? 1 : 0);
    put(row, ObjectPropertyName.CAN_VIEW, level >= VIEW ? 1 : 0);
    put(row, ObjectPropertyName.CAN_AUDIT, level >= VIEW ? 1 : 0);
    put(row, ObjectPropertyName.IS_FOLDER, 0);
    return row;
  }

  @SuppressWarnings("unchecked")
  static void put(Map<String, Value> row, ObjectPropertyName property, Object storage) {
    row.put(property.getParameterName(), property.getType().valueOf(storage));
  }

  static void parent(Map<String, Value> row, Type<Integer> type, Long id) {
    if (id != null) {
      put(row, ObjectPropertyName.PARENT_ID, id.intValue());
      put(row, ObjectPropertyName.PARENT, new Variant(type.valueOf(id.intValue())));
    }
  }

  /**
   * The rows that meet the criteria, ranked by keyword relevance first, then sorted and paged
   * (start index from 0, batch size -1 for all), with only the properties asked for.
   */
  static DictionarySubset page(Collection<Map<String, Value>> rows, Criteria criteria, PagingInfo paging,
      String[] properties) {
    String search = criteria == null ? null : SearchAndCriteria.getSearchFilterAndCriteria(criteria).getSearchQuery();
    List<Map<String, Value>> hits = rows.stream().filter(r -> criteria == null || matches(r, criteria))
      .collect(Collectors.toList());
    Comparator<Map<String, Value>> order = Comparator.comparingInt(r -> -rank(r, search));
    for (SortInfo sort : paging == null ? Collections.<SortInfo>emptyList() : paging.getSort()) {
      Comparator<Map<String, Value>> byField = (a, b) -> compare(a.get(sort.getField()), b.get(sort.getField()));
      order = order.thenComparing(sort.isAscending() ? byField : byField.reversed());
    }
    hits.sort(order);
    List<Map<String, Value>> page = slice(hits, paging == null ? 0 : paging.getStartIndex(),
      paging == null ? -1 : paging.getBatchSize());
    DictionarySubset subset = new DictionarySubset();
    subset.setValue(page.stream().map(r -> Type.DICTIONARY.valueOf(project(r, properties))).toArray(Value[]::new));
    subset.setTotalCount(hits.size());
    if (search != null) {
      subset.setSearchRelevanceRanks(page.stream().mapToInt(r -> rank(r, search)).toArray());
    }
    return subset;
  }

  /**
   * A page of an engine's list call, in id order or its reverse.
   */
  static <T> ResultPage resultPage(List<T> items, int startIndex, int batchSize, Integer sortOrder, T[] arrayType) {
    if (sortOrder != null && sortOrder != Constants.SORT_ORDER_ASCENDING) {
      Collections.reverse(items);
    }
    ResultPage page = new ResultPage();
    page.addResults(slice(items, startIndex, batchSize).toArray(arrayType));
    page.setAvailableItems(items.size());
    return page;
  }

  private static <T> List<T> slice(List<T> items, int startIndex, int batchSize) {
    int from = Math.min(Math.max(startIndex, 0), items.size());
    return items.subList(from, batchSize < 0 ? items.size() : Math.min(items.size(), from + batchSize));
  }

  private static Dictionary project(Map<String, Value> row, String[] properties) {
    Value[] values = new Value[properties.length];
    for (int i = 0; i < properties.length; i++) {
      values[i] = row.containsKey(properties[i]) ? row.get(properties[i])
        : ObjectPropertyName.getPropertyNameByExpressionName(properties[i]).getType().nullValue();
    }
    return new Dictionary(properties, values);
  }

  private static int rank(Map<String, Value> row, String search) {
    if (search == null) {
      return SearchRelevance.IGNORED.getEngineRanking();
    }
    String name = text(row.get(ObjectPropertyName.NAME.getParameterName()));
    String query = search.toLowerCase();
    return (name.startsWith(query) ? SearchRelevance.NAME_STARTS_WITH
      : name.contains(query) ? SearchRelevance.NAME_CONTAINS : SearchRelevance.IGNORED).getEngineRanking();
  }

  private static boolean matches(Map<String, Value> row, Criteria criteria) {
    if (criteria instanceof Search) {
      return text(row.get(ObjectPropertyName.NAME.getParameterName())).contains(((Search) criteria).getQuery().toLowerCase());
    }
    if (criteria instanceof LogicalExpression) {
      LogicalExpression logical = (LogicalExpression) criteria;
      Stream<Criteria> conditions = logical.getConditions().stream();
      return logical.getOperator() == LogicalOperator.AND ? conditions.allMatch(c -> matches(row, c))
        : logical.getOperator() == LogicalOperator.OR ? conditions.anyMatch(c -> matches(row, c))
        : !matches(row, logical.getConditions().get(0));
    }
    Filter<?> filter = (Filter<?>) criteria;
    Value field = row.get(ObjectPropertyName.getPropertyNameByExpressionName(filter.getField()).getParameterName());
    Object raw = filter.getValue();
    Value value = raw instanceof TypedValue ? API.typedValueToValue((TypedValue) raw) : null;
    switch (filter.getOperator()) {
      case EQUALS:
        return same(field, value);
      case NOT_EQUALS:
        return !same(field, value);
      case IN:
        return elements(value).anyMatch(v -> same(field, v));
      case LESS_EQUALS_THAN:
        return field != null && !field.isNull() && compare(field, value) <= 0;
      case GREATER_EQUALS_THAN:
        return field != null && !field.isNull() && compare(field, value) >= 0;
      case STARTS_WITH:
        return text(field).startsWith(text(value));
      default:
        return text(field).contains(text(value));
    }
  }

  private static Stream<Value> elements(Value list) {
    Value v = list == null ? null : list.getRuntimeValue();
    if (v == null || !(v.getValue() instanceof Object[])) {
      return v == null ? Stream.empty() : Stream.of(v);
    }
    return Arrays.stream((Object[]) v.getValue()).map(o -> o instanceof Value ? (Value) o : v.getType().typeOf().valueOf(o));
  }

  /**
   * Object ids match only ids of the same type.
   */
  private static boolean same(Value field, Value value) {
    if (Value.isNull(field) || Value.isNull(value)) {
      return Value.isNull(field) && Value.isNull(value);
    }
    Value a = field.getRuntimeValue();
    Value b = value.getRuntimeValue();
    return !(a.getType().isIdType() && b.getType().isIdType() && !a.getType().equals(b.getType())) && a.compareTo(b) == 0;
  }

  private static int compare(Value a, Value b) {
    return a == null ? (b == null ? 0 : -1) : a.compareToIgnoreCase(b);
  }

  private static String text(Value v) {
    return Value.isNull(v) ? "" : String.valueOf(v.getRuntimeValue().getValue()).toLowerCase();
  }
}

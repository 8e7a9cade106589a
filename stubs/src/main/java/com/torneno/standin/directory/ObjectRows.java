// Stands in for the object query of the group directory and portal engines: selection by type, id
// and uuid, criteria, keyword search, sort and paging over the objects they hold.
package com.torneno.standin.directory;

import static com.torneno.core.expr.server.fn.object.ObjectPropertyName.*;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Search;
import com.torneno.common.query.SearchAndCriteria;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.query.SearchRelevance;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Strings;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers the object queries over rows of object properties keyed by parameter name.
 */
final class ObjectRows {
  private ObjectRows() {
  }

  /**
   * An object held: ids, name, description and creator.
   */
  static class Entry {
    final Long id;
    final String uuid;
    final String creator;
    final double createdAt = System.currentTimeMillis();
    String name;
    String description;

    Entry(Long id, String uuid, String name, String description, String creator) {
      this.id = id;
      this.uuid = uuid;
      this.name = name;
      this.description = description;
      this.creator = creator;
    }

    /**
     * The object's properties, for a user who administers it or not.
     */
    Map<String, Value> row(Type<Integer> type, String objectTypeFilter, boolean canAdmin) {
      Map<String, Value> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      put(row, ID, type.valueOf(id.intValue()));
      put(row, UUID, Type.STRING.valueOf(uuid));
      put(row, NAME, Type.STRING.valueOf(name));
      put(row, ANNOTATED_NAME, Type.STRING.valueOf(name));
      put(row, DESCRIPTION, Type.STRING.valueOf(description));
      put(row, TYPE, Type.TYPE.valueOf(type));
      put(row, TYPE_ID, Type.INTEGER.valueOf(type.getTypeId().intValue()));
      put(row, OBJECT_TYPE_FILTER, Type.STRING.valueOf(objectTypeFilter));
      put(row, CREATOR, Type.USERNAME.valueOf(creator));
      put(row, CREATED_AT, Type.TIMESTAMP.valueOf(createdAt));
      Value<Integer> admin = Type.BOOLEAN.valueOf(canAdmin ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
      put(row, CAN_ADMIN, admin);
      put(row, CAN_EDIT, admin);
      put(row, CAN_VIEW, Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE));
      return row;
    }
  }

  static void put(Map<String, Value> row, ObjectPropertyName property, Value<?> value) {
    row.put(property.getParameterName(), value);
  }

  /**
   * The rows of the objects given by type and uuid ("" for all of a type; a null type for any
   * type) or by type and id, that meet the criteria, sorted (by search relevance first) and paged
   * from the 0-based start index; batch size -1 gives all. Absent properties are null.
   */
  static DictionarySubset select(Collection<Map<String, Value>> rows, Long[] typeIds, String[] uuids,
      Long[] idTypeIds, Long[] ids, PagingInfo paging, Criteria criteria, String... properties) {
    SearchAndCriteria split = SearchAndCriteria.getSearchFilterAndCriteria(criteria);
    String query = split.getSearchQuery();
    Map<Map<String, Value>, Integer> ranks = new IdentityHashMap<>();
    List<Map<String, Value>> hits = new ArrayList<>();
    for (Map<String, Value> row : rows) {
      int rank = query == null ? SearchRelevance.IGNORED.getEngineRanking() : rank(row, query);
      if ((query == null || rank != SearchRelevance.IGNORED.getEngineRanking())
          && selected(row, typeIds, uuids, idTypeIds, ids) && matches(row, split.getCriteria())) {
        hits.add(row);
        ranks.put(row, rank);
      }
    }
    Comparator<Map<String, Value>> order = Comparator.comparing(ranks::get, Comparator.reverseOrder());
    for (SortInfo sort : paging == null ? List.<SortInfo>of() : paging.getSort()) {
      Comparator<Map<String, Value>> byField = (a, b) -> compare(a.get(sort.getField()), b.get(sort.getField()));
      order = order.thenComparing(sort.isAscending() ? byField : byField.reversed());
    }
    hits.sort(order);
    int start = paging == null ? 0 : Math.min(hits.size(), Math.max(0, paging.getStartIndex()));
    int end = paging == null || paging.getBatchSize() < 0 ? hits.size()
      : (int) Math.min(hits.size(), (long) start + paging.getBatchSize());
    List<Map<String, Value>> page = hits.subList(start, end);
    String[] keys = properties == null ? new String[0] : properties;
    DictionarySubset subset = new DictionarySubset();
    subset.setValue(page.stream().map(row -> Type.DICTIONARY.valueOf(new Dictionary(keys,
      Arrays.stream(keys).map(k -> row.getOrDefault(k, Type.NULL.nullValue())).toArray(Value[]::new))))
      .toArray(Value[]::new));
    subset.setTotalCount(hits.size());
    if (query != null) {
      subset.setSearchRelevanceRanks(page.stream().mapToInt(ranks::get).toArray());
    }
    return subset;
  }

  private static boolean selected(Map<String, Value> row, Long[] typeIds, String[] uuids, Long[] idTypeIds, Long[] ids) {
    long type = row.get(TYPE_ID.getParameterName()).longValue();
    for (int i = 0; uuids != null && i < uuids.length; i++) {
      if (ofType(typeIds, i, type) && (Strings.isNullOrEmpty(uuids[i]) || uuids[i].equals(row.get(UUID.getParameterName()).getValue()))) {
        return true;
      }
    }
    for (int i = 0; ids != null && i < ids.length; i++) {
      if (ofType(idTypeIds, i, type) && ids[i] != null && ids[i] == row.get(ID.getParameterName()).longValue()) {
        return true;
      }
    }
    return false;
  }

  private static boolean ofType(Long[] types, int i, long type) {
    return types == null || i >= types.length || types[i] == null || types[i] == type;
  }

  static boolean matches(Map<String, Value> row, Criteria criteria) {
    if (criteria == null) {
      return true;
    }
    if (criteria instanceof Search) {
      return rank(row, ((Search) criteria).getQuery()) != SearchRelevance.IGNORED.getEngineRanking();
    }
    if (criteria instanceof LogicalExpression) {
      LogicalExpression e = (LogicalExpression) criteria;
      switch (e.getOperator()) {
        case AND:
          return e.getConditions().stream().allMatch(c -> matches(row, c));
        case OR:
          return e.getConditions().stream().anyMatch(c -> matches(row, c));
        default:
          return !matches(row, e.getConditions().get(0));
      }
    }
    Filter<?> filter = (Filter<?>) criteria;
    Value<?> field = row.get(filter.getField());
    if (field == null || !(filter.getValue() instanceof TypedValue)) {
      return false;
    }
    Value<?> target = API.typedValueToValue((TypedValue) filter.getValue()).getRuntimeValue();
    switch (filter.getOperator()) {
      case EQUALS:
        return same(field, target);
      case NOT_EQUALS:
        return !same(field, target);
      case IN:
        return elements(target).stream().anyMatch(t -> same(field, t));
      case LESS_EQUALS_THAN:
        return compare(field, target) <= 0;
      case GREATER_EQUALS_THAN:
        return compare(field, target) >= 0;
      case STARTS_WITH:
        return text(field).startsWith(text(target));
      default:
        return text(field).contains(text(target));
    }
  }

  /**
   * The engine rank of a keyword search: the name starts with the text, or holds each of its words.
   */
  private static int rank(Map<String, Value> row, String query) {
    String name = text(row.get(NAME.getParameterName()));
    String q = Strings.nullToEmpty(query).toLowerCase(Locale.ROOT);
    if (name.startsWith(q)) {
      return SearchRelevance.NAME_STARTS_WITH.getEngineRanking();
    }
    return Arrays.stream(q.split(" ")).allMatch(name::contains) ? SearchRelevance.NAME_CONTAINS.getEngineRanking()
      : SearchRelevance.IGNORED.getEngineRanking();
  }

  /**
   * Ids of different object types never match.
   */
  private static boolean same(Value<?> field, Value<?> target) {
    Type<?> type = field.getRuntimeValue().getType();
    return !(type.isIdType() && target.getType().isIdType() && !type.equals(target.getType())) && compare(field, target) == 0;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private static List<Value<?>> elements(Value<?> list) {
    if (!list.getType().isListType() || list.getValue() == null) {
      return List.of(list);
    }
    List<Value<?>> elements = new ArrayList<>();
    for (int i = 0; i < Array.getLength(list.getValue()); i++) {
      Object o = Array.get(list.getValue(), i);
      elements.add(o instanceof Value ? ((Value<?>) o).getRuntimeValue() : ((Type) list.getType().typeOf()).valueOf(o));
    }
    return elements;
  }

  private static int compare(Value<?> a, Value<?> b) {
    return a == null ? (b == null ? 0 : -1) : a.compareToIgnoreCase(b);
  }

  private static String text(Value<?> v) {
    Object o = v == null ? null : v.getRuntimeValue().getValue();
    return o == null ? "" : o.toString().toLowerCase(Locale.ROOT);
  }
}

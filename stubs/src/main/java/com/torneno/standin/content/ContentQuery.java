package com.torneno.standin.content;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Search;
import com.torneno.common.query.SearchAndCriteria;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.query.SearchRelevance;
import com.torneno.object.selector.Transform;
import com.torneno.object.selector.TransformByType;
import com.torneno.object.selector.TransformContentsChildren;
import com.torneno.standin.content.ContentStore.Actor;
import com.torneno.standin.content.ContentStore.Node;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.Ref;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Stand-in for the content engine's object query: the rows of the items of a {@link ContentStore}
 * that the actor may view, selected by type, uuid, id, contents or versions, then filtered by the
 * criteria, ranked by a keyword search, sorted and paged.
 */
final class ContentQuery {
  private final ContentStore store;
  private final Actor actor;
  private final Map<String, Row> rows = new LinkedHashMap<>();

  /** One version of an item as a row, with its search rank. */
  private static final class Row {
    final Node node;
    final Map<String, Value> values;
    int rank;

    Row(Node node, Map<String, Value> values) {
      this.node = node;
      this.values = values;
    }
  }

  ContentQuery(ContentStore store, Actor actor) {
    this.store = store;
    this.actor = actor;
  }

  /**
   * Rows of the properties asked for: uuid "" selects all the items of its type (null for any
   * type), other uuids and the ids select one item each if of their type, and the transforms add
   * a container's children or an item's versions. Paging starts at 1 (0 too) and batch size -1 is
   * all; the total counts every matching row.
   */
  DictionarySubset select(Long[] typeIds, String[] uuids, Long[] idTypes, Long[] ids, Transform[] transforms,
    PagingInfo paging, Criteria criteria, String[] properties) {
    for (int i = 0; uuids != null && i < uuids.length; i++) {
      Long type = typeIds != null && i < typeIds.length ? typeIds[i] : null;
      if ("".equals(uuids[i])) {
        store.nodes().stream().filter(n -> !store.isRoot(n) && n.kind.isSelectedBy(type)).forEach(n -> add(n, -1));
      } else {
        add(store.node(uuids[i]), type, -1);
      }
    }
    for (int i = 0; ids != null && i < ids.length; i++) {
      add(store.node(ids[i]), idTypes != null && i < idTypes.length ? idTypes[i] : null, -1);
    }
    for (Transform transform : transforms == null ? new Transform[0] : transforms) {
      if (transform instanceof TransformByType) {
        transform((TransformByType) transform);
      }
    }
    String search = criteria == null ? null : SearchAndCriteria.getSearchFilterAndCriteria(criteria).getSearchQuery();
    List<Row> hits = new ArrayList<>();
    for (Row row : rows.values()) {
      if (criteria == null || test(criteria, row)) {
        row.rank = search == null ? 0 : rank(name(row), search.toLowerCase());
        hits.add(row);
      }
    }
    hits.sort(Comparator.<Row>comparingInt(r -> -r.rank).thenComparing(byPaging(paging)));
    int start = paging == null ? 0 : Math.max(0, paging.getStartIndex() - 1);
    int end = paging == null || paging.getBatchSize() < 0 ? hits.size()
      : (int) Math.min(hits.size(), (long) start + paging.getBatchSize());
    List<Row> page = start < end ? hits.subList(start, end) : new ArrayList<>();
    DictionarySubset subset = new DictionarySubset();
    subset.setValue(page.stream().map(r -> project(r, properties)).toArray(Value[]::new));
    subset.setTotalCount(hits.size());
    if (search != null) {
      subset.setSearchRelevanceRanks(page.stream().mapToInt(r -> r.rank).toArray());
    }
    return subset;
  }

  private void transform(TransformByType transform) {
    Ref<?, ?> ref = transform.getRef();
    Node node = ref.getId() != null ? store.node(((Number) ref.getId()).longValue())
      : store.node((String) ref.getUuid());
    if (node == null) {
      return;
    }
    if ("versions".equals(transform.getName())) {
      IntStream.range(0, node.versions.size()).forEach(v -> add(node, v));
    } else {
      ContentFilter filter = transform instanceof TransformContentsChildren
        && ((TransformContentsChildren) transform).getContentFilter() != null
        ? ((TransformContentsChildren) transform).getContentFilter() : ContentFilter.ALL;
      store.children(node).stream().filter(n -> ContentStore.matches(n, filter)).forEach(n -> add(n, -1));
    }
  }

  private void add(Node node, Long type, int version) {
    if (node != null && node.kind.isSelectedBy(type)) {
      add(node, version);
    }
  }

  /** Adds the item's version (-1 for the current) if the actor may view the item. */
  private void add(Node node, int version) {
    int role = store.role(node, actor);
    int index = version < 0 ? node.versions.size() - 1 : version;
    if (role >= ContentStore.VIEW) {
      rows.computeIfAbsent(node.id + "/" + version, k -> new Row(node, store.row(node, index, role)));
    }
  }

  private static String name(Row row) {
    Object name = row.values.get("name").getValue();
    return name == null ? "" : name.toString().toLowerCase();
  }

  private static int rank(String name, String search) {
    return name.startsWith(search) ? SearchRelevance.NAME_STARTS_WITH.getEngineRanking()
      : name.contains(search) ? SearchRelevance.NAME_CONTAINS.getEngineRanking()
      : SearchRelevance.IGNORED.getEngineRanking();
  }

  /** Orders rows by each sort field, as the selection merges them: ignoring case, nulls first. */
  private static Comparator<Row> byPaging(PagingInfo paging) {
    List<SortInfo> sorts = paging == null || paging.getSort().isEmpty() ? List.of(new SortInfo("id", true))
      : paging.getSort();
    return (a, b) -> {
      for (SortInfo sort : sorts) {
        int compare = compare(a.values.get(sort.getField()), b.values.get(sort.getField()));
        if (compare != 0) {
          return sort.isAscending() ? compare : -compare;
        }
      }
      return 0;
    };
  }

  private static int compare(Value<?> a, Value<?> b) {
    return a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : a.compareToIgnoreCase(b);
  }

  private boolean test(Criteria criteria, Row row) {
    if (criteria instanceof LogicalExpression) {
      LogicalExpression expression = (LogicalExpression) criteria;
      Stream<Criteria> conditions = expression.getConditions().stream();
      switch (expression.getOperator()) {
        case AND:
          return conditions.allMatch(c -> test(c, row));
        case OR:
          return conditions.anyMatch(c -> test(c, row));
        default:
          return !test(expression.getConditions().get(0), row);
      }
    }
    if (criteria instanceof Search) {
      return name(row).contains(((Search) criteria).getQuery().toLowerCase());
    }
    Filter<?> filter = (Filter<?>) criteria;
    Object raw = filter.getValue();
    Value<?> wanted = raw instanceof TypedValue ? API.typedValueToValue((TypedValue) raw) : null;
    FilterOperator operator = filter.getOperator();
    boolean in = operator == FilterOperator.IN || operator == FilterOperator.EQUALS;
    if ("typeId".equalsIgnoreCase(filter.getField()) && (in || operator == FilterOperator.NOT_EQUALS)) {
      return in == elements(wanted).anyMatch(w -> w != null && row.node.kind.isSelectedBy(w.longValue()));
    }
    Value<?> have = "objectTypeFilter".equalsIgnoreCase(filter.getField())
      ? Type.STRING.valueOf(ContentStore.filterName(row.node)) : row.values.get(filter.getField());
    switch (operator) {
      case EQUALS:
      case IN:
        return elements(wanted).anyMatch(w -> compare(have, w) == 0);
      case NOT_EQUALS:
        return compare(have, wanted) != 0;
      case LESS_EQUALS_THAN:
        return compare(have, wanted) <= 0;
      case GREATER_EQUALS_THAN:
        return compare(have, wanted) >= 0;
      case STARTS_WITH:
        return text(have).startsWith(text(wanted));
      default:
        return text(have).contains(text(wanted));
    }
  }

  /** The elements of a list value, or the value itself. */
  private static Stream<Value<?>> elements(Value<?> value) {
    if (value == null || !value.getType().isListType() || value.getValue() == null) {
      return Stream.of(value);
    }
    Type<?> type = value.getType().typeOf();
    return IntStream.range(0, Array.getLength(value.getValue())).mapToObj(i -> Array.get(value.getValue(), i))
      .map(e -> e instanceof Value ? (Value<?>) e : ((Type) type).valueOf(e));
  }

  private static String text(Value<?> value) {
    Object text = value == null ? null : value.getRuntimeValue().getValue();
    return text == null ? "" : text.toString().toLowerCase();
  }

  private static Value<Dictionary> project(Row row, String[] properties) {
    List<String> keys = new ArrayList<>();
    List<Value> values = new ArrayList<>();
    for (String property : properties) {
      if (row.values.containsKey(property)) {
        keys.add(property);
        values.add(row.values.get(property));
      }
    }
    return Type.DICTIONARY.valueOf(new Dictionary(keys.toArray(new String[0]), values.toArray(new Value[0])));
  }
}

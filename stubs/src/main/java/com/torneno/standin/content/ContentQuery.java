package com.torneno.standin.content;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.Transform;
import com.torneno.object.selector.TransformByType;
import com.torneno.object.selector.TransformContentsChildren;
import com.torneno.standin.StandInRows;
import com.torneno.standin.StandInRows.Option;
import com.torneno.standin.content.ContentStore.Actor;
import com.torneno.standin.content.ContentStore.Node;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.type.refs.Ref;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Stand-in for the content engine's object query: the rows of the items of a {@link ContentStore}
 * that the actor may view, selected by type, uuid, id, contents or versions, then filtered by the
 * criteria, ranked by a keyword search, sorted and paged.
 */
final class ContentQuery {
  /**
   * A type id filter selects the kinds the type id stands for, and the object type filter of rules
   * edited as interfaces is "interface".
   */
  private static final StandInRows<Row> ROWS = new StandInRows<>(Option.FROM_ONE, Option.SORT_BY_ID,
    Option.OMIT_ABSENT, Option.LIST_EQUALS) {
    @Override
    protected Object value(Row row, String property) {
      return row.values.get(property);
    }

    @Override
    protected boolean test(Filter<?> filter, Row row) {
      FilterOperator operator = filter.getOperator();
      boolean in = operator == FilterOperator.IN || operator == FilterOperator.EQUALS;
      if ("typeId".equalsIgnoreCase(filter.getField()) && (in || operator == FilterOperator.NOT_EQUALS)) {
        return in == elements(want(filter)).anyMatch(w -> w != null && row.node.kind.isSelectedBy(w.longValue()));
      }
      return accepts(filter, "objectTypeFilter".equalsIgnoreCase(filter.getField())
        ? Type.STRING.valueOf(ContentStore.filterName(row.node)) : row.values.get(filter.getField()));
    }
  };
  private final ContentStore store;
  private final Actor actor;
  private final Map<String, Row> rows = new LinkedHashMap<>();

  /** One version of an item as a row. */
  private static final class Row {
    final Node node;
    final Map<String, Value> values;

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
    return ROWS.select(rows.values(), criteria, paging, properties);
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
}

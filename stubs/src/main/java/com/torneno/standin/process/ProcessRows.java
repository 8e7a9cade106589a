/*
 * Part of the process engines' stand-ins (process design, execution and analytics engines): the
 * rows an engine gives the object selection for what it holds, and their criteria, keyword
 * search, sort and paging.
 */
package com.torneno.standin.process;

import com.torneno.common.query.Filter;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.standin.StandInRows;
import com.torneno.standin.StandInRows.Option;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of object properties by parameter name, and the page of them a query selects.
 */
final class ProcessRows {
  static final int VIEW = 1;
  static final int EDIT = 2;
  static final int ADMIN = 3;
  /**
   * The query over the rows: a filter's field is an expression name; properties the row lacks are
   * nulls of their type.
   */
  static final StandInRows<Map<String, Value>> ROWS = new StandInRows<>(Option.TYPED, Option.EXACT_CASE,
    Option.NULLS_UNORDERED) {
    @Override
    protected boolean test(Filter<?> filter, Map<String, Value> row) {
      ObjectPropertyName property = ObjectPropertyName.getPropertyNameByExpressionName(filter.getField());
      return accepts(filter, row.get(property.getParameterName()));
    }

    @Override
    protected Value<?> absent(String property) {
      return ObjectPropertyName.getPropertyNameByExpressionName(property).getType().nullValue();
    }
  };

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
   * A page of an engine's list call, in id order or its reverse.
   */
  static <T> ResultPage resultPage(List<T> items, int startIndex, int batchSize, Integer sortOrder, T[] arrayType) {
    if (sortOrder != null && sortOrder != Constants.SORT_ORDER_ASCENDING) {
      Collections.reverse(items);
    }
    ResultPage page = new ResultPage();
    page.addResults(ROWS.page(items, new PagingInfo(startIndex, batchSize)).toArray(arrayType));
    page.setAvailableItems(items.size());
    return page;
  }
}

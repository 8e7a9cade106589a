// Stands in for the object query of the group directory and portal engines: selection by type, id
// and uuid, criteria, keyword search, sort and paging over the objects they hold.
package com.torneno.standin.directory;

import static com.torneno.core.expr.server.fn.object.ObjectPropertyName.*;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.standin.StandInRows;
import com.torneno.standin.StandInRows.Option;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Answers the object queries over rows of object properties keyed by parameter name.
 */
final class ObjectRows {
  private static final StandInRows<Map<String, Value>> ROWS = new StandInRows<>(Option.EACH_WORD, Option.STRICT,
    Option.TYPED) {
    @Override
    protected Value<?> absent(String property) {
      return Type.NULL.nullValue();
    }
  };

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
    return ROWS.select(rows.stream().filter(r -> selected(r, typeIds, uuids, idTypeIds, ids))
      .collect(Collectors.toList()), criteria, paging, properties);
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
}

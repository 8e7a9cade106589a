/*
 * Copies a TypedValue tree so that only its leaves are replaced: each value is rebuilt under its
 * original instance type, and nested parts are dispatched by their runtime Java class.
 */
package com.torneno.type;

import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.DatatypeUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Rebuilds a TypedValue by passing each leaf (a scalar, or a null list or record) through a
 * function of its type id and value, walking into lists, records, dictionaries and Any Type values.
 */
public class TypedValueTraverser {
  private final TypeService typeService;
  private final BiFunction<Long, Object, TypedValue> leafFunction;

  public TypedValueTraverser(TypeService typeService, BiFunction<Long, Object, TypedValue> leafFunction) {
    this.typeService = typeService;
    this.leafFunction = leafFunction;
  }

  public TypedValue traverse(TypedValue tv) {
    // A null input gives null. Otherwise the outer instance type is kept and only the value is
    // rebuilt.
    return tv == null ? null : new TypedValue(tv.getInstanceType(), traverse(tv.getInstanceType(), tv.getValue()));
  }

  private Object traverse(Long typeId, Object value) {
    if (value instanceof TypedValue) {
      return traverse((TypedValue) value);
    }
    // Dictionary values must be TypedValues, or the cast throws. A LinkedHashMap keeps the source
    // map's key order.
    if (value instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<>();
      ((Map<?, ?>) value).forEach((k, v) -> map.put(k, traverse((TypedValue) v)));
      return map;
    }
    // If the type has an element type id, the array is read as a list and every item uses that id.
    // Otherwise it is read as a record and item i uses field i's type.
    if (value instanceof Object[]) {
      Object[] values = (Object[]) value;
      Long elementTypeId = DatatypeUtils.getElementTypeId(typeId);
      NamedTypedValue[] fields = elementTypeId == null ? DatatypeUtils.getFields(typeId, typeService) : null;
      Object[] result = new Object[values.length];
      for (int i = 0; i < values.length; i++) {
        // Record items past the last field get no type and are copied unchanged. For example, 3
        // values against 2 fields leaves values[2] as it is.
        Long t = elementTypeId != null ? elementTypeId : i < fields.length ? fields[i].getInstanceType() : null;
        result[i] = t == null ? values[i] : traverse(t, values[i]);
      }
      return result;
    }
    TypedValue leaf = leafFunction.apply(typeId, value);
    // Only the leaf's value is kept, since the enclosing list, record or TypedValue already
    // carries the type. A null result from the function becomes a null leaf.
    return leaf == null ? null : leaf.getValue();
  }
}

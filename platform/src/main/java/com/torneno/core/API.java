/*
 * Converts in both directions by walking each value's type. valueToTypedValue and toTypedStorage
 * turn lists into typed arrays, records into positional Object arrays, variants into nested typed
 * values, dictionaries into LinkedHashMaps, type values into ids and Integers into Longs.
 * typedValueToValue and toValueStorage undo each step, rebuilding records, variants, dictionaries
 * and numeric storage from the target type. Each pair calls the other for nested values, and null
 * passes through as null at every level.
 */
package com.torneno.core;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts between the expression layer's {@link Value} and the service layer's {@link TypedValue}.
 */
public final class API {
  private API() {
  }

  public static TypedValue valueToTypedValue(Value value) {
    if (value == null) {
      return null;
    }
    return new TypedValue(value.getType().getTypeId(), toTypedStorage(value.getType(), value.getValue()));
  }

  public static TypedValue[] valueToTypedValue(Value[] values) {
    // A null element maps to a null entry; the array itself must not be null.
    TypedValue[] tvs = new TypedValue[values.length];
    for (int i = 0; i < values.length; i++) {
      tvs[i] = valueToTypedValue(values[i]);
    }
    return tvs;
  }

  public static Value typedValueToValue(TypedValue tv) {
    if (tv == null) {
      return null;
    }
    Type type = Type.getType(tv.getInstanceType());
    if (type == null) {
      // An unknown type id fails here instead of producing a value with no type.
      throw new IllegalArgumentException("Unknown type id: " + tv.getInstanceType());
    }
    return type.valueOf(toValueStorage(type, tv.getValue()));
  }

  public static Value[] typedValueToValue(TypedValue[] tvs) {
    Value[] values = new Value[tvs.length];
    for (int i = 0; i < tvs.length; i++) {
      values[i] = typedValueToValue(tvs[i]);
    }
    return values;
  }

  private static Object toTypedStorage(Type type, Object v) {
    if (v == null) {
      return null;
    }
    if (type.isListType()) {
      // The element array's class comes from listStorage; for example, a three-element list of
      // Integer storage becomes a Long[3], each element converted by recursing with the element
      // type.
      Object[] result = (Object[]) Array.newInstance(listStorage(type.typeOf().getStorageClass()), Array.getLength(v));
      for (int i = 0; i < result.length; i++) {
        result[i] = toTypedStorage(type.typeOf(), Array.get(v, i));
      }
      return result;
    }
    if (v instanceof Variant) {
      // A Variant keeps its own type by becoming a nested typed value.
      return valueToTypedValue((Variant) v);
    }
    if (v instanceof Record) {
      Value[] fields = ((Record) v).getValues();
      Object[] result = new Object[fields.length];
      for (int i = 0; i < fields.length; i++) {
        // Each field is converted by its own type and stored at the same position, so field order
        // is the record's order.
        result[i] = toTypedStorage(fields[i].getType(), fields[i].getValue());
      }
      return result;
    }
    if (v instanceof ImmutableDictionary) {
      // a dictionary is keyed by String, a map by Text TypedValues
      Map<Object, TypedValue> map = new LinkedHashMap<>();
      ImmutableDictionary d = (ImmutableDictionary) v;
      String[] keys = d.getKeys();
      Value[] values = d.getValues();
      for (int i = 0; i < keys.length; i++) {
        // Only MAP wraps keys as text typed values with STRING's id; other dictionaries keep plain
        // String keys, and LinkedHashMap keeps key order.
        map.put(Type.MAP.equals(type) ? new TypedValue(Type.STRING.getTypeId(), keys[i]) : keys[i], valueToTypedValue(values[i]));
      }
      return map;
    }
    if (v instanceof Type) {
      return ((Type) v).getTypeId();
    }
    if (v instanceof Integer) {
      // Integers widen to Longs, for example 5 becomes 5L, matching the Long[] that listStorage
      // picks for integer lists.
      return ((Integer) v).longValue();
    }
    return v;
  }

  /** A list's typed storage: Long[] for integers, ids and booleans, String[], Double[], TypedValue[] for Any Type. */
  private static Class<?> listStorage(Class<?> element) {
    return element == Integer.class ? Long.class : element == Variant.class ? TypedValue.class
      : element == String.class || element == Double.class ? element : Object.class;
  }

  private static Object toValueStorage(Type type, Object v) {
    if (v == null) {
      return null;
    }
    if (type.isListType()) {
      Type element = type.typeOf();
      // The element array's class comes from the element type's storage class, so it can differ
      // from the stored array's class, for example Long[] read back into Integer[].
      Object array = Array.newInstance(element.getStorageClass(), Array.getLength(v));
      for (int i = 0; i < Array.getLength(v); i++) {
        Array.set(array, i, toValueStorage(element, Array.get(v, i)));
      }
      return array;
    }
    if (type.isRecordType()) {
      Object[] fields = (Object[]) v;
      Type[] fieldTypes = type.getFieldTypes();
      Value[] values = new Value[fieldTypes.length];
      for (int i = 0; i < fieldTypes.length; i++) {
        // A stored array shorter than the type's field list is padded with nulls; stored fields
        // beyond the field list are ignored.
        Object field = i < fields.length ? fields[i] : null;
        // A field stored as a typed value converts by its own instance type; any other field
        // converts by the declared field type.
        values[i] = field instanceof TypedValue ? typedValueToValue((TypedValue) field)
          : fieldTypes[i].valueOf(toValueStorage(fieldTypes[i], field));
      }
      return new Record(type, values);
    }
    if (v instanceof TypedValue) {
      return new Variant(typedValueToValue((TypedValue) v));
    }
    if (v instanceof Map) {
      Map<String, Value> map = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        // A key may be a text typed value, as written for MAP, or a raw key; a value that is not a
        // typed value is read as null.
        Object key = e.getKey() instanceof TypedValue ? ((TypedValue) e.getKey()).getValue() : e.getKey();
        Object field = e.getValue();
        map.put(String.valueOf(key), field instanceof TypedValue ? typedValueToValue((TypedValue) field) : null);
      }
      // Only MAP is rebuilt as an ImmutableDictionary; any other type becomes a Dictionary, whose
      // getValue returns each value as a Variant.
      return Type.MAP.equals(type) ? new ImmutableDictionary(map) : new Dictionary(map);
    }
    if (Type.TYPE.equals(type) && v instanceof Number) {
      return Type.getType(((Number) v).longValue());
    }
    if (type.getStorageClass() == Integer.class && v instanceof Number) {
      // Long storage narrows back through intValue, for example 5L becomes 5.
      return ((Number) v).intValue();
    }
    if (type.getStorageClass() == Double.class && v instanceof Number) {
      return ((Number) v).doubleValue();
    }
    return v;
  }
}

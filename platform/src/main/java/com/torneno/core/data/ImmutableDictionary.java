package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys and their values, in order. Changes give a new instance.
 */
public class ImmutableDictionary implements FieldAddressable {
  private final String[] keys;
  private final Value[] values;

  public ImmutableDictionary(String[] keys, Value[] values) {
    if (keys.length != values.length) {
      throw new IllegalArgumentException("keys and values differ in length: " + keys.length + " != " + values.length);
    }
    this.keys = keys.clone();
    this.values = values.clone();
  }

  public ImmutableDictionary(Map<String, ? extends Value> map) {
    this(map.keySet().toArray(new String[0]), map.values().toArray(new Value[0]));
  }

  @Override
  public String[] getKeys() {
    return keys.clone();
  }

  @Override
  public Value[] getValues() {
    return values.clone();
  }

  @Override
  public Value getValue(String key) {
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equalsIgnoreCase(key)) {
        return values[i];
      }
    }
    return null;
  }

  /**
   * A field's value as Any Type storage: the value with its own type.
   */
  public Object get(String key) {
    Value value = getValue(key);
    return value == null ? null : Variant.toVariant(value);
  }

  /**
   * A field's storage, outside any Any Type wrappers.
   */
  public Object getDevariantObject(String key) {
    Value value = getValue(key);
    return value == null ? null : value.getRuntimeValue().getValue();
  }

  /**
   * A dictionary value is never null; see Value.isNull for a null dictionary value.
   */
  public boolean isNull() {
    return false;
  }

  public boolean isEmpty() {
    return keys.length == 0;
  }

  public boolean containsKey(String key) {
    return getValue(key) != null;
  }

  public int size() {
    return keys.length;
  }

  /**
   * A copy with each of the keys set to its value, added where the key is new.
   */
  public ImmutableDictionary setAll(String[] setKeys, Value[] setValues) {
    Map<String, Value> map = asMap();
    for (int i = 0; i < setKeys.length; i++) {
      String key = setKeys[i];
      for (String existing : map.keySet()) {
        if (existing.equalsIgnoreCase(key)) {
          key = existing;
          break;
        }
      }
      map.put(key, setValues[i]);
    }
    return new ImmutableDictionary(map);
  }

  public Map<String, Value> asMap() {
    Map<String, Value> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], values[i]);
    }
    return map;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ImmutableDictionary && Arrays.equals(keys, ((ImmutableDictionary) o).keys)
      && Arrays.equals(values, ((ImmutableDictionary) o).values);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(keys) * 31 + Arrays.hashCode(values);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < keys.length; i++) {
      sb.append(i == 0 ? "" : ", ").append(keys[i]).append(": ").append(values[i]);
    }
    return sb.append(']').toString();
  }
}

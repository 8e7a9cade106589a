package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * A dictionary value: keys and their values, in order. Each value is held as Any Type, so it is
 * read back as a Variant that keeps its own type.
 */
public class Dictionary extends ImmutableDictionary {

  public Dictionary(String[] keys, Value[] values) {
    super(keys, values);
  }

  public Dictionary(Map<String, ? extends Value> map) {
    super(map);
  }

  @Override
  public Value getValue(String key) {
    Value value = super.getValue(key);
    return value == null ? null : Variant.toVariant(value);
  }
}

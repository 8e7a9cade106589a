package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * A dictionary value: keys and their values, in order.
 */
public class Dictionary extends ImmutableDictionary {

  public Dictionary(String[] keys, Value[] values) {
    super(keys, values);
  }

  public Dictionary(Map<String, ? extends Value> map) {
    super(map);
  }
}

/*
 * Collects entries into an insertion-ordered map through chained put calls, then wraps the map in
 * a Dictionary value.
 */
package com.torneno.core.util;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a dictionary value key by key, in order.
 */
public final class FluentDictionary {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  private FluentDictionary() {
  }

  public static FluentDictionary create() {
    return new FluentDictionary();
  }

  public FluentDictionary put(String key, Value value) {
    // Putting a key again replaces its value but keeps the position it first had.
    entries.put(key, value);
    return this;
  }

  public Value<Dictionary> toValue() {
    return Type.DICTIONARY.valueOf(new Dictionary(entries));
  }
}

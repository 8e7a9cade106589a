/*
 * Collects entries in insertion order in a LinkedHashMap and turns them into a Dictionary, or into
 * a Value of type Dictionary. put and add behave alike, and putting a key again replaces its value
 * but keeps the key's first position.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a dictionary key by key, in order.
 */
public final class DictionaryBuilder {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  private DictionaryBuilder() {
  }

  public static DictionaryBuilder builder() {
    return new DictionaryBuilder();
  }

  public DictionaryBuilder put(String key, Value value) {
    entries.put(key, value);
    return this;
  }

  public DictionaryBuilder add(String key, Value value) {
    return put(key, value);
  }

  public Dictionary build() {
    return new Dictionary(entries);
  }

  public Value<Dictionary> buildValue() {
    return Type.DICTIONARY.valueOf(build());
  }
}

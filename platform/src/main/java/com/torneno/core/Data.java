/*
 * Reads and copy-on-write updates inside nested values. select walks the path one step at a time
 * through step and returns the default at the first missing step, while update recurses down the
 * path and rebuilds each container on the way back up. Both read each level through its runtime
 * value, so a Variant is looked through, and both treat list steps as 1-based indexes.
 */
package com.torneno.core;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;

/**
 * Reads and writes inside nested values along a path of field names and list indexes.
 */
public final class Data {
  private Data() {
  }

  /**
   * The value at the path, or the default where a step is missing.
   */
  public static Value select(Value value, Value[] path, Value defaultValue, DefaultSession session) {
    Value current = value;
    for (Value step : path) {
      current = step(current, step);
      // A missing key, a null container, a non-number step on a list or an index out of range all
      // end the walk; for example, step 2 on a one-element list returns the default.
      if (current == null) {
        return defaultValue;
      }
    }
    return current;
  }

  /**
   * A copy of the value with the value at the path replaced.
   */
  public static Value update(Value value, Value[] path, Value newValue, DefaultSession session) {
    return update(value, path, 0, newValue);
  }

  private static Value update(Value value, Value[] path, int index, Value newValue) {
    // Because this check comes before any lookup, the last step may name a key that is absent;
    // only a missing value before the last step raises the error below.
    if (index == path.length) {
      return newValue;
    }
    Value v = unwrap(value);
    Value step = path[index];
    if (v == null) {
      throw new IllegalArgumentException("Cannot update missing value at " + step);
    }
    Object storage = v.getValue();
    if (storage instanceof ImmutableDictionary) {
      ImmutableDictionary d = (ImmutableDictionary) storage;
      String key = String.valueOf(step.getValue());
      Value child = update(d.getValue(key), path, index + 1, newValue);
      ImmutableDictionary changed = d.setAll(new String[] {key}, new Value[] {child});
      // The rebuilt storage keeps its original kind: a Record with its original record type, a
      // Dictionary, or else the ImmutableDictionary returned by setAll.
      Object result = storage instanceof Record ? new Record(((Record) storage).getType(), changed.getValues())
        : storage instanceof Dictionary ? new Dictionary(changed.getKeys(), changed.getValues()) : changed;
      return v.getType().valueOf(result);
    }
    if (storage != null && storage.getClass().isArray()) {
      // Step 1 is index 0; unlike select, an index out of range here throws instead of yielding a
      // default.
      int i = ((Number) step.getValue()).intValue() - 1;
      Object copy = Array.newInstance(storage.getClass().getComponentType(), Array.getLength(storage));
      // The array is copied before the element is replaced, so the input's array is left as it
      // was.
      System.arraycopy(storage, 0, copy, 0, Array.getLength(storage));
      Value child = update(elementValue(v.getType(), Array.get(storage, i)), path, index + 1, newValue);
      // castStorage turns the updated child back into the list's element storage.
      Array.set(copy, i, v.getType().typeOf().castStorage(child, null));
      return v.getType().valueOf(copy);
    }
    throw new IllegalArgumentException("Cannot update " + v.getType() + " at " + step);
  }

  private static Value step(Value value, Value step) {
    Value v = unwrap(value);
    if (v == null || v.getValue() == null) {
      return null;
    }
    Object storage = v.getValue();
    if (storage instanceof ImmutableDictionary) {
      return ((ImmutableDictionary) storage).getValue(String.valueOf(step.getValue()));
    }
    // Storage that is neither a dictionary nor an array, or a list step that is not a number,
    // yields null, which select turns into the default.
    if (storage.getClass().isArray() && step.getValue() instanceof Number) {
      int i = ((Number) step.getValue()).intValue() - 1;
      return i < 0 || i >= Array.getLength(storage) ? null : elementValue(v.getType(), Array.get(storage, i));
    }
    return null;
  }

  private static Value elementValue(Type listType, Object element) {
    // An element stored as a Variant is returned as is, keeping its own type; any other element is
    // typed with the list's element type.
    return element instanceof Variant ? (Variant) element : listType.typeOf().valueOf(element);
  }

  private static Value unwrap(Value value) {
    return value == null ? null : value.getRuntimeValue();
  }
}

package com.torneno.core.util;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Reads and sets the fields of a record (a CDT value) by name. Each value set is cast to its
 * field's type.
 */
public final class FluentRecord {
  private final Type<Record> type;
  private final Value[] values;

  private FluentRecord(Type<Record> type, Value[] values) {
    this.type = type;
    this.values = values;
  }

  /**
   * A record of the type with every field null.
   */
  public static FluentRecord create(Type<Record> type) {
    Type<?>[] fieldTypes = type.getFieldTypes();
    Value[] values = new Value[fieldTypes.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = fieldTypes[i].nullValue();
    }
    return new FluentRecord(type, values);
  }

  public static FluentRecord create(Value<Record> record) {
    return new FluentRecord(record.getValue().getType(), record.getValue().getValues());
  }

  /**
   * Sets a field to a value, or to a String or Integer, which is taken as Text or Integer.
   */
  public FluentRecord put(String key, Object value) {
    Value v = value instanceof Value ? (Value) value
      : value instanceof Integer ? Type.INTEGER.valueOf((Integer) value) : Type.STRING.valueOf((String) value);
    int i = index(key);
    values[i] = type.getFieldTypes()[i].cast(v, null);
    return this;
  }

  public Value get(String key) {
    return values[index(key)];
  }

  public Record toRecord() {
    return new Record(type, values.clone());
  }

  public Value<Record> toValue() {
    return type.valueOf(toRecord());
  }

  private int index(String key) {
    String[] keys = type.getKeys();
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equalsIgnoreCase(key)) {
        return i;
      }
    }
    throw new IllegalArgumentException(type.getName() + " has no field " + key);
  }
}

package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A value of a record type (a CDT): one value for each of the type's fields.
 */
public final class Record extends ImmutableDictionary {
  private final Type<Record> type;

  public Record(Type<Record> type, Value[] values) {
    super(type.getKeys(), values);
    this.type = type;
  }

  /**
   * A field's storage.
   */
  @Override
  public Object get(String key) {
    Value value = getValue(key);
    return value == null ? null : value.getValue();
  }

  public Value getValueAtIndex(int index) {
    return getValues()[index];
  }

  public Type<Record> getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Record && type.equals(((Record) o).type) && super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}

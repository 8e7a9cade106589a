package com.torneno.core.expr.portable;

import java.lang.reflect.Array;

/**
 * A value of the platform's value model: a type and that type's storage.
 */
public final class Value<T> {
  private final Type<T> type;
  private final T value;

  Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  public boolean isNull() {
    return value == null;
  }

  public static boolean isNull(Value<?> value) {
    return value == null || value.isNull();
  }

  /**
   * The number of elements of a list value, 1 for a scalar and 0 for null.
   */
  public int getLength() {
    if (value == null) {
      return 0;
    }
    return value.getClass().isArray() ? Array.getLength(value) : 1;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Value)) {
      return false;
    }
    Value<?> other = (Value<?>) o;
    return type.equals(other.type) && Type.storageEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return type.hashCode() * 31 + (value == null || value.getClass().isArray() ? 0 : value.hashCode());
  }

  @Override
  public String toString() {
    if (value == null) {
      return "";
    }
    if (value.getClass().isArray()) {
      StringBuilder sb = new StringBuilder("{");
      for (int i = 0; i < Array.getLength(value); i++) {
        sb.append(i == 0 ? "" : ", ").append(Array.get(value, i));
      }
      return sb.append('}').toString();
    }
    return String.valueOf(value);
  }
}

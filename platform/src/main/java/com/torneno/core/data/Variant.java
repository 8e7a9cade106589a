package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A value of any type, held inside a value of type Any Type.
 */
public final class Variant {
  private final Value<?> value;

  public Variant(Value<?> value) {
    this.value = value == null ? Type.NULL.nullValue() : value;
  }

  public Value<?> getValue() {
    return value;
  }

  public static Variant toVariant(Value<?> value) {
    return value != null && value.getValue() instanceof Variant ? (Variant) value.getValue() : new Variant(value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Variant && value.equals(((Variant) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value.toString();
  }
}

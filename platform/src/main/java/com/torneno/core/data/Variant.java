package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A value of any type, as held inside a value of type Any Type: it carries its own type and storage.
 */
public final class Variant extends Value<Object> {

  public Variant(Value<?> value) {
    super(value == null ? (Type) Type.NULL : (Type) value.getType(), value == null ? null : value.getValue());
  }

  public static Variant toVariant(Value<?> value) {
    return value instanceof Variant ? (Variant) value : new Variant(value);
  }
}

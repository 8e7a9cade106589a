/*
 * Walks into a TypedValue by name, and each step returns a new facade over the field's value. A
 * missing value gives a facade over null, so a chain such as valAt("a").valAt("b") fails only when
 * a type lacks the field name.
 */
package com.torneno.type.value;

import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.DatatypeUtils;

import java.util.Map;

/**
 * A {@link Facade} over a TypedValue of a record type or a dictionary: a field reads as a
 * TypedValue of the field's type.
 */
public final class TvFacade implements Facade<TypedValue> {
  private final TypedValue tv;
  private final TypeService typeService;

  private TvFacade(TypedValue tv, TypeService typeService) {
    this.tv = tv;
    this.typeService = typeService;
  }

  public static Facade<TypedValue> create(TypedValue tv, TypeService typeService) {
    return new TvFacade(tv, typeService);
  }

  @Override
  public Facade<TypedValue> valAt(String key) {
    if (tv == null) {
      return new TvFacade(null, typeService);
    }
    Object value = tv.getValue();
    if (value instanceof Map) {
      // Dictionary entries are already TypedValues; a key that is not in the map gives a facade
      // over null.
      return new TvFacade((TypedValue) ((Map<?, ?>) value).get(key), typeService);
    }
    // A field's position in the type's field list is its index into the record's value array.
    NamedTypedValue[] fields = DatatypeUtils.getFields(tv.getInstanceType(), typeService);
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(key)) {
        // A null record, or an array shorter than the field list, reads the field as null. For
        // example, with fields [a, b] and an array of length 1, valAt("b") holds null with b's
        // type.
        Object field = value == null || i >= ((Object[]) value).length ? null : ((Object[]) value)[i];
        // An Any Type field already holds a TypedValue with its own type, so that value is used
        // unwrapped. Other fields are wrapped with their declared type.
        boolean variant = AppianTypeLong.VARIANT.equals(fields[i].getInstanceType()) && field instanceof TypedValue;
        return new TvFacade(variant ? (TypedValue) field : new TypedValue(fields[i].getInstanceType(), field), typeService);
      }
    }
    // Also reached for a non-dictionary scalar, whose type has no fields.
    throw new IllegalArgumentException("No field " + key + " in type " + tv.getInstanceType());
  }

  @Override
  public TypedValue wrapped() {
    return tv;
  }
}

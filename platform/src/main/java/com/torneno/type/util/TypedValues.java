/*
 * Pairs raw Java values with the built-in type ids so callers need not choose the type constant
 * themselves.
 */
package com.torneno.type.util;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

/**
 * Short factories for TypedValues of the built-in types.
 */
public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvBoolean(boolean value) {
    // Booleans are stored as Long values, so tvBoolean(true) holds 1L and tvBoolean(false) holds
    // 0L.
    return new TypedValue(AppianTypeLong.BOOLEAN, value ? 1L : 0L);
  }

  public static TypedValue tvString(String value) {
    return new TypedValue(AppianTypeLong.STRING, value);
  }

  public static TypedValue tvInteger(Long value) {
    return new TypedValue(AppianTypeLong.INTEGER, value);
  }

  public static TypedValue tvIntegers(Long[] values) {
    return new TypedValue(AppianTypeLong.LIST_OF_INTEGER, values);
  }
}

package com.torneno.type;

/**
 * An object that can stand as a typed value: its datatype and its raw value.
 */
public interface IsTypedValue {
  TypeRef datatype();

  Object value();
}

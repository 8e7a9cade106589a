package com.torneno.suiteapi.type;

import com.torneno.type.TypeRef;

import java.util.Arrays;
import java.util.Objects;

/**
 * A value in the service layer's form: a type id and a plain Java value. Integers, booleans,
 * object ids and types are Longs, a list is an Object[] of its elements' values, a dictionary is a
 * Map from field name to TypedValue, a record type's value is an Object[] of its field values in
 * field order, and a value of Any Type is a TypedValue.
 */
public class TypedValue {
  private Long instanceType;
  private Object value;

  public TypedValue() {
  }

  public TypedValue(Long instanceType) {
    this(instanceType, null);
  }

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public void setInstanceType(Long instanceType) {
    this.instanceType = instanceType;
  }

  public TypeRef getTypeRef() {
    return new TypeRef(instanceType);
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TypedValue)) {
      return false;
    }
    TypedValue other = (TypedValue) o;
    return Objects.equals(instanceType, other.instanceType) && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(instanceType) * 31 + (value instanceof Object[] ? Arrays.deepHashCode((Object[]) value) : Objects.hashCode(value));
  }

  @Override
  public String toString() {
    return "TypedValue[" + instanceType + "]: " + (value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value);
  }
}

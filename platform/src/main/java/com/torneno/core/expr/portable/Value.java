/*
 * Pairs a Type with its storage and gives the typed views the value model uses. Variant extends
 * this class, so a Value may hold another Value as its storage; getRuntimeValue strips those
 * layers, and the numeric, comparison and bean conversions all read through it. Equality and
 * hashing use the type id and the storage, comparing arrays by content.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.services.ServiceContext;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

/**
 * A value of the platform's value model: a type and that type's storage.
 */
public class Value<T> {
  private final Type<T> type;
  private final T value;

  /**
   * Values are made through Type.valueOf and nullValue or by subclasses; the storage is not
   * checked against the type here.
   */
  protected Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  public Long getLongType() {
    return type.getTypeId();
  }

  public boolean isNull() {
    return value == null;
  }

  public static boolean isNull(Value<?> value) {
    return value == null || value.isNull();
  }

  /**
   * The value inside any Any Type wrappers.
   */
  public <R> Value<R> getRuntimeValue() {
    Value<?> v = this;
    // Strips nested Any Type layers. For example, a value whose storage is a Variant of Integer 5
    // yields that Variant, which has type Integer and storage 5.
    while (v.getValue() instanceof Variant) {
      v = (Variant) v.getValue();
    }
    return (Value<R>) v;
  }

  /**
   * The number as an Integer; null for a null value.
   */
  public Integer intValue() {
    // Throws ClassCastException when the storage is not a Number.
    Number n = (Number) getRuntimeValue().getValue();
    return n == null ? null : n.intValue();
  }

  public long longValue() {
    // Needs non-null numeric storage; unlike intValue, there is no null case.
    return ((Number) getRuntimeValue().getValue()).longValue();
  }

  public boolean booleanValue() {
    Integer i = intValue();
    // Any non-zero integer counts as true, and a null value counts as false.
    return i != null && i != 0;
  }

  /**
   * Compares the storage of two values of comparable types; null sorts first.
   */
  public int compareTo(Value<?> other) {
    Object a = getRuntimeValue().getValue();
    Object b = other == null ? null : other.getRuntimeValue().getValue();
    if (a == null || b == null) {
      // For example, null compared with 3 gives -1, and two nulls give 0.
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    if (a instanceof Number && b instanceof Number) {
      // Numbers of different classes are compared as doubles, so Integer 2 compared with Double
      // 2.5 gives a negative result.
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    // Values of the same Comparable class use their natural order; otherwise their texts are
    // compared, so Integer 9 against "10" compares "9" with "10".
    return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
      : a.toString().compareTo(b.toString());
  }

  public int compareToIgnoreCase(Value<?> other) {
    Object a = getRuntimeValue().getValue();
    Object b = other == null ? null : other.getRuntimeValue().getValue();
    // Ignores case only when both storages are text.
    return a instanceof String && b instanceof String ? ((String) a).compareToIgnoreCase((String) b) : compareTo(other);
  }

  /**
   * The value as a bean of the service layer: each field of a dictionary or record is set on the
   * bean property of that name.
   */
  public <B> B cast(ServiceContext sc, Class<B> beanClass)
    throws InstantiationException, IllegalAccessException, IntrospectionException {
    Object storage = getRuntimeValue().getValue();
    if (beanClass.isInstance(storage)) {
      return (B) storage;
    }
    B bean = beanClass.newInstance();
    for (PropertyDescriptor property : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
      // Only writable properties are filled. Non-null storage is cast to ImmutableDictionary and
      // looked up by property name without regard to case, and null storage gives a bean with its
      // default values.
      Value<?> field = property.getWriteMethod() == null || storage == null ? null : ((ImmutableDictionary) storage).getValue(property.getName());
      if (!isNull(field)) {
        try {
          property.getWriteMethod().invoke(bean, toJava(field.getRuntimeValue().getValue(), property.getPropertyType()));
        } catch (InvocationTargetException e) {
          // An exception thrown by a setter is rethrown with that exception as the cause.
          throw new IllegalArgumentException(e.getCause());
        }
      }
    }
    return bean;
  }

  private static Object toJava(Object v, Class<?> target) {
    // Numbers are narrowed to long, int or boolean properties, with non-zero meaning true; a
    // String property gets toString, and anything else is passed unchanged.
    if (v instanceof Number) {
      Number n = (Number) v;
      if (target == Long.class || target == long.class) {
        return n.longValue();
      }
      if (target == Integer.class || target == int.class) {
        return n.intValue();
      }
      if (target == Boolean.class || target == boolean.class) {
        return n.intValue() != 0;
      }
    }
    return target == String.class && v != null ? v.toString() : v;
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
    // Arrays add 0 to the hash because equals compares them by content, which keeps equal values
    // hashing alike.
    return type.hashCode() * 31 + (value == null || value.getClass().isArray() ? 0 : value.hashCode());
  }

  @Override
  public String toString() {
    if (value == null) {
      // A null value prints as empty text, and an array prints as {a, b}.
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

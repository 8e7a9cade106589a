/*
 * Turns a typed value into an instance of a target Java class by recursion. toObject starts from
 * the value's own instance type, convert unwraps nested typed values and picks a conversion from
 * the target class, and toBean builds a bean from a record's positional field array by calling
 * convert again for each setter's parameter type. Any reflective or runtime failure at any depth
 * reaches the caller as one JaxbConversionException naming the instance type and the target.
 */
package com.torneno.common.xml;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedTypeService;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Date;

import javax.xml.namespace.QName;

/**
 * Converts a typed value of a record type (a CDT) into the Java bean bound to that type: each
 * field of the record is set through the bean's setter of the same name. Nested records become
 * nested beans, lists become arrays.
 */
public final class JaxbConverter {
  private JaxbConverter() {
  }

  public static Object toObject(TypedValue tv, Class<?> beanClass, ExtendedTypeService typeService)
    throws JaxbConversionException {
    try {
      return convert(Type.getType(tv.getInstanceType()), tv.getValue(), beanClass);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new JaxbConversionException("Cannot convert a value of type " + tv.getInstanceType() + " to "
        + beanClass.getSimpleName(), e);
    }
  }

  private static Object convert(Type<?> type, Object value, Class<?> target) throws ReflectiveOperationException {
    // A value can wrap another typed value, for example an Any Type field; the type is replaced by
    // the inner instance type so the record check below sees the real type.
    while (value instanceof TypedValue) {
      type = Type.getType(((TypedValue) value).getInstanceType());
      value = ((TypedValue) value).getValue();
    }
    // An Object[] is never returned as is, even for an Object[] target, so nested records inside a
    // list are still converted; null returns null even for a primitive target, which toBean then
    // skips.
    if (value == null || target.isInstance(value) && !(value instanceof Object[])) {
      return value;
    }
    if (target.isArray()) {
      Object[] values = (Object[]) value;
      Object array = Array.newInstance(target.getComponentType(), values.length);
      for (int i = 0; i < values.length; i++) {
        // A null type stays null for every element; an element that is itself a typed value gets
        // its own type from the unwrap loop.
        Array.set(array, i, convert(type == null ? null : type.typeOf(), values[i], target.getComponentType()));
      }
      return array;
    }
    if (value instanceof Object[] && type != null && type.isRecordType()) {
      return toBean(type, (Object[]) value, target);
    }
    if (value instanceof Number) {
      Number n = (Number) value;
      if (target == Integer.class || target == int.class) {
        return n.intValue();
      }
      if (target == Long.class || target == long.class) {
        return n.longValue();
      }
      if (target == Double.class || target == double.class) {
        return n.doubleValue();
      }
      if (target == Boolean.class || target == boolean.class) {
        // Booleans arrive as numbers, so 1 gives true, 0 gives false, and any other nonzero value
        // also gives true.
        return n.intValue() != 0;
      }
      if (Date.class.isAssignableFrom(target)) {
        // The Date subclass needs a public constructor taking milliseconds as a long.
        return target.getConstructor(long.class).newInstance(n.longValue());
      }
    }
    if (target == QName.class) {
      return QName.valueOf(value.toString());
    }
    if (target.isEnum()) {
      try {
        // An enum with a static fromValue(String) is converted through it; a failure inside
        // fromValue arrives as an InvocationTargetException, which toObject wraps.
        return target.getMethod("fromValue", String.class).invoke(null, value.toString());
      } catch (NoSuchMethodException e) {
        return Enum.valueOf((Class) target, value.toString());
      }
    }
    if (target == String.class) {
      return value.toString();
    }
    throw new IllegalArgumentException("Cannot convert " + value.getClass().getSimpleName() + " to " + target.getSimpleName());
  }

  private static Object toBean(Type<?> type, Object[] fields, Class<?> beanClass) throws ReflectiveOperationException {
    Object bean = beanClass.getDeclaredConstructor().newInstance();
    String[] keys = type.getKeys();
    Type<?>[] fieldTypes = type.getFieldTypes();
    for (int i = 0; i < keys.length && i < fields.length; i++) {
      // A key "firstName" gives "setFirstName"; an empty key throws here and is wrapped by
      // toObject.
      String setter = "set" + Character.toUpperCase(keys[i].charAt(0)) + keys[i].substring(1);
      // Keys without a one-argument public setter are skipped silently, and the bean field keeps
      // its default.
      for (Method m : beanClass.getMethods()) {
        if (m.getName().equals(setter) && m.getParameterCount() == 1) {
          Object field = convert(fieldTypes[i], fields[i], m.getParameterTypes()[0]);
          // Invoking a primitive setter with null would throw, so a null field leaves the
          // primitive at its default instead.
          if (field != null || !m.getParameterTypes()[0].isPrimitive()) {
            m.invoke(bean, field);
          }
          break;
        }
      }
    }
    return bean;
  }
}

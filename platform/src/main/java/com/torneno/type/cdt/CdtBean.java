package com.torneno.type.cdt;

import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.IsTypedValue;
import com.torneno.type.TypeRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * A CDT bean: the field values of a record type in field order, as a TypedValue of that type holds
 * them (Long for integers, booleans and ids, Object[] for lists and records, TypedValue for Any
 * Type). A nested bean shares its parent's storage, so changes to it show in the parent.
 */
public abstract class CdtBean implements IsTypedValue {
  private final Type<Record> type;
  private final Object[] fields;

  protected CdtBean(Type<Record> type, Object[] fields) {
    this.type = type;
    this.fields = fields == null ? new Object[type.getKeys().length] : fields;
  }

  /**
   * Reads a value of this bean's type, or of a type that casts to it, such as a dictionary.
   */
  protected CdtBean(Type<Record> type, TypedValue tv) {
    this(type, fieldsOf(type, tv));
  }

  private static Object[] fieldsOf(Type<Record> type, TypedValue tv) {
    int n = type.getKeys().length;
    if (tv != null && tv.getValue() != null && !type.getTypeId().equals(tv.getInstanceType())) {
      tv = API.valueToTypedValue(type.cast(API.typedValueToValue(tv), null));
    }
    Object[] v = tv == null ? null : (Object[]) tv.getValue();
    return v == null ? new Object[n] : v.length == n ? v : Arrays.copyOf(v, n);
  }

  public static QName qname(String name) {
    return new QName(Type.NAMESPACE, name);
  }

  /**
   * Registers a record type from alternating field names and field types.
   */
  public static Type<Record> register(long id, QName qname, Object... keysAndTypes) {
    String[] keys = new String[keysAndTypes.length / 2];
    Type<?>[] types = new Type<?>[keys.length];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = (String) keysAndTypes[2 * i];
      types[i] = (Type<?>) keysAndTypes[2 * i + 1];
    }
    return Type.registerRecordType(id, qname, keys, types);
  }

  private int index(String key) {
    int i = Arrays.asList(type.getKeys()).indexOf(key);
    if (i < 0) {
      throw new IllegalArgumentException(type.getName() + " has no field " + key);
    }
    return i;
  }

  protected Object get(String key) {
    return fields[index(key)];
  }

  protected void set(String key, Object value) {
    fields[index(key)] = value;
  }

  protected String getString(String key) {
    Object v = get(key);
    return v == null ? null : v.toString();
  }

  protected Long getLong(String key) {
    return toLong(get(key));
  }

  protected Integer getInteger(String key) {
    Long v = getLong(key);
    return v == null ? null : v.intValue();
  }

  protected Boolean getBoolean(String key) {
    Long v = getLong(key);
    return v == null ? null : v != 0;
  }

  protected void setLong(String key, Number value) {
    set(key, value == null ? null : value.longValue());
  }

  protected void setBoolean(String key, Boolean value) {
    set(key, value == null ? null : value ? 1L : 0L);
  }

  static Long toLong(Object v) {
    if (v instanceof TypedValue) {
      v = ((TypedValue) v).getValue();
    }
    if (v instanceof Boolean) {
      return (Boolean) v ? 1L : 0L;
    }
    return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
  }

  /**
   * The elements of a list field, each made by the function, or null for a null list.
   */
  protected <T> List<T> getList(String key, Function<Object, T> element) {
    Object[] v = (Object[]) get(key);
    if (v == null) {
      return null;
    }
    List<T> list = new ArrayList<>(v.length);
    for (Object o : v) {
      list.add(element.apply(o));
    }
    return list;
  }

  protected void setBeans(String key, List<? extends CdtBean> beans) {
    set(key, beans == null ? null : beans.stream().map(b -> ((CdtBean) b).fields).toArray());
  }

  @Override
  public TypeRef datatype() {
    return new TypeRef(type.getTypeId());
  }

  @Override
  public Object value() {
    return fields;
  }

  public TypedValue toTypedValue() {
    return new TypedValue(type.getTypeId(), fields);
  }
}

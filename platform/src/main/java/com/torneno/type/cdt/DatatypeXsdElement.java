/*
 * Wraps one schema element as a CdtBean whose four fields are name, type id, multiplicity and a
 * dictionary of JPA annotations. It also provides the annotation-dictionary helpers that
 * DatatypeXsdSchema uses.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * The CDT of one element (field) of a data type's XSD schema: its name, type and multiplicity.
 */
public class DatatypeXsdElement extends CdtBean {
  public static final QName QNAME = qname("DatatypeXsdElement");
  /**
   * Package-private so that DatatypeXsdSchema can build its elements list type from it.
   */
  static final Type<Record> TYPE = register(609, QNAME, "name", Type.STRING, "appianTypeId", Type.INTEGER,
    "multiple", Type.BOOLEAN, "jpaAnnotations", Type.DICTIONARY);

  /**
   * Wraps the given array as this bean's storage without copying it. getList passes each list item
   * here, so setters on the result write into the parent schema's array.
   */
  DatatypeXsdElement(Object fields) {
    super(TYPE, (Object[]) fields);
  }

  public DatatypeXsdElement() {
    super(TYPE, (Object[]) null);
  }

  public String getName() {
    return getString("name");
  }

  public void setName(String name) {
    set("name", name);
  }

  public Long getAppianTypeId() {
    return getLong("appianTypeId");
  }

  public void setAppianTypeId(Long typeId) {
    setLong("appianTypeId", typeId);
  }

  /**
   * An unset value reads as false.
   */
  public boolean isMultiple() {
    return Boolean.TRUE.equals(getBoolean("multiple"));
  }

  public void setMultiple(boolean multiple) {
    // Stored as 1L or 0L, matching how CdtBean keeps booleans.
    setBoolean("multiple", multiple);
  }

  public void setJpaAnnotations(Map<String, String> annotations) {
    set("jpaAnnotations", toDictionary(annotations));
  }

  /**
   * The JPA annotations as text, e.g. {@code @Table(name="t")}, or null if there are none.
   */
  public String getJpaAnnotations() {
    return jpaText(get("jpaAnnotations"));
  }

  @SuppressWarnings("unchecked")
  static String jpaText(Object dictionary) {
    Map<String, TypedValue> map = (Map<String, TypedValue>) dictionary;
    // Entries are joined by a space in map order. For example, Table mapped to name="t" and Id
    // mapped to "" gives @Table(name="t") @Id: an empty value drops the parentheses. An empty map
    // gives null, not "".
    return map == null || map.isEmpty() ? null : map.entrySet().stream().map(e -> "@" + e.getKey()
      + (e.getValue().getValue().toString().isEmpty() ? "" : "(" + e.getValue().getValue() + ")"))
      .collect(Collectors.joining(" "));
  }

  static Map<String, TypedValue> toDictionary(Map<String, String> map) {
    // Each string becomes a STRING TypedValue. Copying Guava's lazy transformValues view into a
    // LinkedHashMap fixes the values now and keeps the input map's key order. A null map stores
    // null.
    return map == null ? null : new LinkedHashMap<>(Maps.transformValues(map, v -> new TypedValue(AppianTypeLong.STRING, v)));
  }
}

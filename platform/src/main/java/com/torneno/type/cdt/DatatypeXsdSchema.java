/*
 * Wraps a data type's XSD schema as a CdtBean. Its elements field is a list of DatatypeXsdElement
 * field arrays. getElements wraps those arrays in place, and setElements stores the beans' own
 * arrays. The annotation text and dictionary conversion are shared with DatatypeXsdElement.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The CDT of a data type's XSD schema as the designer edits it: the type's id, name, namespace,
 * description, hidden state and elements.
 */
public class DatatypeXsdSchema extends CdtBean {
  public static final QName QNAME = qname("DatatypeXsdSchema");
  /**
   * Reading DatatypeXsdElement.TYPE initialises that class first, so its record type is registered
   * before this list type is built from it.
   */
  private static final Type<Record> TYPE = register(610, QNAME, "datatypeId", Type.INTEGER, "name", Type.STRING,
    "namespace", Type.STRING, "description", Type.STRING, "hidden", Type.BOOLEAN,
    "elements", DatatypeXsdElement.TYPE.listOf(), "jpaAnnotations", Type.DICTIONARY);

  public DatatypeXsdSchema(TypedValue tv, ExtendedDataTypeProvider dtp) {
    // A value of another type, such as a dictionary, is first cast to this record type by CdtBean.
    super(TYPE, tv);
  }

  public DatatypeXsdSchema() {
    // All seven fields start as null.
    super(TYPE, (Object[]) null);
  }

  public Long getDatatypeId() {
    return getLong("datatypeId");
  }

  public void setDatatypeId(Long datatypeId) {
    setLong("datatypeId", datatypeId);
  }

  public String getName() {
    return getString("name");
  }

  public void setName(String name) {
    set("name", name);
  }

  public String getNamespace() {
    return getString("namespace");
  }

  public void setNamespace(String namespace) {
    set("namespace", namespace);
  }

  public String getDescription() {
    return getString("description");
  }

  public void setDescription(String description) {
    set("description", description);
  }

  public boolean isHidden() {
    // An unset value reads as false.
    return Boolean.TRUE.equals(getBoolean("hidden"));
  }

  public void setHidden(boolean hidden) {
    setBoolean("hidden", hidden);
  }

  public List<DatatypeXsdElement> getElements() {
    List<DatatypeXsdElement> elements = getList("elements", DatatypeXsdElement::new);
    // A null list reads as an immutable empty list. Even a non-empty result is a fresh list, so
    // adding to it does not change the schema; use setElements. Each element still shares its
    // array with this schema, though.
    return elements == null ? List.of() : elements;
  }

  public void setElements(List<DatatypeXsdElement> elements) {
    // Stores each element's own field array without copying, so later edits to those element beans
    // show here. A null list clears the field.
    setBeans("elements", elements);
  }

  /**
   * The type's JPA annotations as text, e.g. {@code @Table(name="t")}, or null if there are none.
   */
  public String getJpaAnnotations() {
    // Same text format as on an element, for example @Table(name="t").
    return DatatypeXsdElement.jpaText(get("jpaAnnotations"));
  }

  public void setJpaAnnotations(Map<String, String> annotations) {
    set("jpaAnnotations", DatatypeXsdElement.toDictionary(annotations));
  }
}

/*
 * A single user filter row of a record type's filter list, with its name readable and its sort and
 * facet positions settable.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The CDT of one user filter of a record type as the designer saves it.
 */
public class DesignerDtoUserFilter extends CdtBean {
  public static final QName QNAME = qname("DesignerDtoUserFilter");
  static final Type<Record> TYPE = register(615, QNAME, "name", Type.STRING, "sortOrderIndex", Type.INTEGER,
    "facetOrderIndex", Type.INTEGER);

  /**
   * Serves as the element mapper for lists of filters, and each element must be an Object[] of
   * field values in TYPE's order or the cast throws.
   */
  DesignerDtoUserFilter(Object fields) {
    super(TYPE, (Object[]) fields);
  }

  public String getName() {
    return getString("name");
  }

  public Integer getSortOrderIndex() {
    return getInteger("sortOrderIndex");
  }

  /**
   * The int widens to long for setLong, so 3 is stored as 3L.
   */
  public void setSortOrderIndex(int index) {
    setLong("sortOrderIndex", index);
  }

  public Integer getFacetOrderIndex() {
    return getInteger("facetOrderIndex");
  }

  public void setFacetOrderIndex(int index) {
    setLong("facetOrderIndex", index);
  }
}

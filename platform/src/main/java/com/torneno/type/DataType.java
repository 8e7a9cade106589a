package com.torneno.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.cdt.CdtBean;

import javax.xml.namespace.QName;

/**
 * The CDT of a data type definition as a designer sends it: id, name, qualified name (as
 * "{namespace}name"), base type id, description and the fields, each a name and a type id. Its
 * field names are the properties of {@link com.torneno.suiteapi.type.Datatype}.
 */
public final class DataType {
  public static final QName QNAME = CdtBean.qname("DataType");
  private static final QName FIELD_QNAME = CdtBean.qname("NamedTypedValue");

  static {
    CdtBean.register(624, QNAME, "id", Type.INTEGER, "name", Type.STRING, "qualifiedName", Type.STRING, "base", Type.INTEGER,
      "description", Type.STRING, "instanceProperties",
      CdtBean.register(625, FIELD_QNAME, "name", Type.STRING, "instanceType", Type.INTEGER).listOf());
  }

  private DataType() {
  }
}

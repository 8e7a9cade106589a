package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.type.ExtendedDataTypeProvider;

import javax.xml.namespace.QName;

/**
 * The CDT that names a design object to the designer by its opaque id.
 */
public class DesignObject extends CdtBean {
  public static final QName QNAME = qname("DesignObject");
  private static final Type<Record> TYPE = register(608, QNAME, "opaqueId", Type.STRING);

  public DesignObject(ExtendedDataTypeProvider dtp) {
    super(TYPE, (Object[]) null);
  }

  public void setOpaqueId(String opaqueId) {
    set("opaqueId", opaqueId);
  }
}

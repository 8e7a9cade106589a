package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The CDT of a UI container (an interface or a report) as the import and export engine names it.
 */
public final class UiContainer {
  public static final QName QNAME = CdtBean.qname("UiContainer");

  static {
    CdtBean.register(623, QNAME, "id", Type.INTEGER, "uuid", Type.STRING, "name", Type.STRING);
  }

  private UiContainer() {
  }
}

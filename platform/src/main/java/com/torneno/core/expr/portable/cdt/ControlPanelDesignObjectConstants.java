package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The qualified name of the ControlPanelDesignObject record type; loading this class registers the type.
 */
public final class ControlPanelDesignObjectConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "ControlPanelDesignObject");

  static {
    Type.registerRecordType(990L, QNAME, new String[0], new Type<?>[0]);
  }

  private ControlPanelDesignObjectConstants() {
  }
}

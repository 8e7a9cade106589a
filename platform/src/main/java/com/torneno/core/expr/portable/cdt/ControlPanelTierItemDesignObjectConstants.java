package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The qualified name of the ControlPanelTierItemDesignObject record type; loading this class registers the type.
 */
public final class ControlPanelTierItemDesignObjectConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "ControlPanelTierItemDesignObject");

  static {
    Type.registerRecordType(991L, QNAME, new String[0], new Type<?>[0]);
  }

  private ControlPanelTierItemDesignObjectConstants() {
  }
}

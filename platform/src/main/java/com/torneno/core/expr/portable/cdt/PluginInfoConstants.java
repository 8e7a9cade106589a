package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The qualified name of the PluginInfo record type; loading this class registers the type.
 */
public final class PluginInfoConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "PluginInfo");

  static {
    Type.registerRecordType(993L, QNAME, new String[0], new Type<?>[0]);
  }

  private PluginInfoConstants() {
  }
}

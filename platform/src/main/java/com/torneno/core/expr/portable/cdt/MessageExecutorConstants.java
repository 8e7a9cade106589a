package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The qualified name of the MessageExecutor record type; loading this class registers the type.
 */
public final class MessageExecutorConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "MessageExecutor");

  static {
    Type.registerRecordType(992L, QNAME, new String[0], new Type<?>[0]);
  }

  private MessageExecutorConstants() {
  }
}

package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The CDT of an expression rule's input: its name, type id and whether it is a list (1) or not (0).
 */
public class RuleInput extends CdtBean {
  public static final QName QNAME = qname("RuleInput");
  static final Type<Record> TYPE = register(601, QNAME, "name", Type.STRING, "typeId", Type.INTEGER,
    "multiple", Type.INTEGER);

  RuleInput(Object fields) {
    super(TYPE, (Object[]) fields);
  }

  public String getName() {
    return getString("name");
  }

  public Long getTypeId() {
    return getLong("typeId");
  }
}

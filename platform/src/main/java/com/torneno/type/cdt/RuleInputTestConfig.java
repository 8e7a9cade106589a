package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;

import javax.xml.namespace.QName;

/**
 * The CDT of one rule input's value in a rule test case.
 */
public class RuleInputTestConfig extends CdtBean {
  public static final QName QNAME = qname("RuleInputTestConfig");
  static final Type<Record> TYPE = register(602, QNAME, "param", Type.STRING, "value", Type.VARIANT);

  RuleInputTestConfig(Object fields) {
    super(TYPE, (Object[]) fields);
  }

  public TypedValue getValue() {
    return (TypedValue) get("value");
  }
}

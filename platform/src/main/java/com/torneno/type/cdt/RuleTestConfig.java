package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The CDT of an expression rule's test case: its name, the rule input values and the assertions
 * (expressions) the result must meet.
 */
public class RuleTestConfig extends CdtBean {
  public static final QName QNAME = qname("RuleTestConfig");
  private static final Type<Record> TYPE = register(603, QNAME, "name", Type.STRING, "runnable", Type.BOOLEAN,
    "description", Type.STRING, "ruleInputTestConfigs", RuleInputTestConfig.TYPE.listOf(),
    "assertions", Type.LIST_OF_STRING);

  public RuleTestConfig(TypedValue tv, ExtendedDataTypeProvider dtp) {
    super(TYPE, tv);
  }

  public String getName() {
    return getString("name");
  }

  public List<RuleInputTestConfig> getRuleInputTestConfigs() {
    List<RuleInputTestConfig> configs = getList("ruleInputTestConfigs", o -> o == null ? null : new RuleInputTestConfig(o));
    return configs == null ? List.of() : configs;
  }
}

/*
 * Reads a rule's identity, expression, preferred editor and input list from the designer's
 * TypedValue. parentId is the only field that can also be set.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The CDT a designer sends to create an expression rule or a new version of one.
 */
public class RuleDefinition extends CdtBean {
  public static final QName QNAME = qname("RuleDefinition");
  private static final Type<Record> TYPE = register(600, QNAME, "id", Type.INTEGER, "uuid", Type.STRING,
    "name", Type.STRING, "description", Type.STRING, "expression", Type.STRING, "parentId", Type.INTEGER,
    "preferredEditor", Type.STRING, "inputs", RuleInput.TYPE.listOf());

  public RuleDefinition(TypedValue tv, ExtendedDataTypeProvider dtp) {
    super(TYPE, tv);
  }

  public Long getId() {
    return getLong("id");
  }

  public String getUuid() {
    return getString("uuid");
  }

  public String getName() {
    return getString("name");
  }

  public String getDescription() {
    return getString("description");
  }

  public String getExpression() {
    return getString("expression");
  }

  public Long getParentId() {
    return getLong("parentId");
  }

  /**
   * Stored through setLong for the INTEGER field.
   */
  public void setParentId(Long parentId) {
    setLong("parentId", parentId);
  }

  /**
   * The editor's name; empty, not null, when none is given.
   */
  public String getPreferredEditor() {
    String editor = getString("preferredEditor");
    return editor == null ? "" : editor;
  }

  public List<RuleInput> getInputs() {
    // Each element is wrapped by RuleInput's constructor. Unlike the other list getters in these
    // beans there is no empty-list fallback, so callers get getList's result as is.
    return getList("inputs", RuleInput::new);
  }
}

/*
 * Reads a constant's designer data from a TypedValue and turns its stored id fields into typed
 * references. It only reads; it has no setters.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.refs.ConstantRef;
import com.torneno.type.refs.ConstantRefImpl;
import com.torneno.type.refs.RuleFolderRef;
import com.torneno.type.refs.RuleFolderRefImpl;

import javax.xml.namespace.QName;

/**
 * The CDT a designer sends to create or clone a constant: its name, description, folder, type,
 * value and whether the value is a list.
 */
public class DesignerDtoConstant extends CdtBean {
  public static final QName QNAME = qname("DesignerDtoConstant");
  /**
   * The id and parentId fields are declared with content-constant and rule-folder types but are
   * read back through getLong. That works because toLong accepts a Number, a TypedValue, or a
   * numeric string.
   */
  private static final Type<Record> TYPE = register(611, QNAME, "id", Type.CONTENT_CONSTANT, "name", Type.STRING,
    "description", Type.STRING, "parentId", Type.RULE_FOLDER, "returnType", Type.INTEGER, "value", Type.VARIANT,
    "multiple", Type.BOOLEAN);

  public DesignerDtoConstant(TypedValue tv, ExtendedDataTypeProvider dtp) {
    // A value of another type, such as a dictionary, is first cast to this record type by CdtBean.
    super(TYPE, tv);
  }

  public ConstantRef getId() {
    Long id = getLong("id");
    // No stored id gives null rather than a reference holding a null id.
    return id == null ? null : new ConstantRefImpl(id);
  }

  public String getName() {
    return getString("name");
  }

  public String getDescription() {
    return getString("description");
  }

  public RuleFolderRef getParentId() {
    Long id = getLong("parentId");
    // Likewise, an unset folder gives null.
    return id == null ? null : new RuleFolderRefImpl(id);
  }

  public Long getReturnType() {
    return getLong("returnType");
  }

  public TypedValue getValue() {
    // An Any Type field is held as a TypedValue, so it is returned as it is, with its own type.
    return (TypedValue) get("value");
  }

  public Boolean isMultiple() {
    // Unlike the primitive boolean getters elsewhere, an unset value stays null instead of reading
    // as false.
    return getBoolean("multiple");
  }
}

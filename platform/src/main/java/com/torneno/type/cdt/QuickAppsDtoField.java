/*
 * A single field of a quick app, either built from a list element of the app record or created
 * empty for a new field. It carries its own list of QuickAppsDtoFieldConfig entries.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The CDT of one field of a quick app as the designer edits it.
 */
public class QuickAppsDtoField extends CdtBean {
  public static final QName QNAME = qname("QuickAppsDtoField");
  /**
   * Package-private so QuickAppsDtoQuickApp can declare its fields list with listOf. Reading
   * QuickAppsDtoFieldConfig.TYPE here builds that type before this one.
   */
  static final Type<Record> TYPE = register(620, QNAME, "id", Type.INTEGER, "name", Type.STRING, "type", Type.STRING,
    "required", Type.BOOLEAN, "instructions", Type.STRING, "helpTooltip", Type.STRING, "placeholderText", Type.STRING,
    "configs", QuickAppsDtoFieldConfig.TYPE.listOf());

  /**
   * Serves as the element mapper for QuickAppsDtoQuickApp.getFields, and each element must be an
   * Object[] in TYPE's field order.
   */
  QuickAppsDtoField(Object fields) {
    super(TYPE, (Object[]) fields);
  }

  public QuickAppsDtoField() {
    super(TYPE, (Object[]) null);
  }

  public Long getId() {
    return getLong("id");
  }

  public void setId(Long id) {
    setLong("id", id);
  }

  public String getName() {
    return getString("name");
  }

  public void setName(String name) {
    set("name", name);
  }

  public String getType() {
    return getString("type");
  }

  public void setType(String type) {
    set("type", type);
  }

  /**
   * An unset flag reads as false, not null.
   */
  public boolean isRequired() {
    return Boolean.TRUE.equals(getBoolean("required"));
  }

  public void setRequired(boolean required) {
    setBoolean("required", required);
  }

  public String getInstructions() {
    return getString("instructions");
  }

  public void setInstructions(String instructions) {
    set("instructions", instructions);
  }

  public String getHelpTooltip() {
    return getString("helpTooltip");
  }

  public void setHelpTooltip(String helpTooltip) {
    set("helpTooltip", helpTooltip);
  }

  public String getPlaceholderText() {
    return getString("placeholderText");
  }

  public void setPlaceholderText(String placeholderText) {
    set("placeholderText", placeholderText);
  }

  public List<QuickAppsDtoFieldConfig> getConfigs() {
    List<QuickAppsDtoFieldConfig> configs = getList("configs", QuickAppsDtoFieldConfig::new);
    // Absent configs give an immutable empty list. To change them, build a new list and pass it to
    // setConfigs.
    return configs == null ? List.of() : configs;
  }

  public void setConfigs(List<QuickAppsDtoFieldConfig> configs) {
    // Writes the whole configs list from these beans.
    setBeans("configs", configs);
  }
}

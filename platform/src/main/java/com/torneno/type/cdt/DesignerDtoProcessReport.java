/*
 * Wraps a process report's designer data as a CdtBean. Every integer field is stored as a Long,
 * whatever Number type the setters are given.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import javax.xml.namespace.QName;

/**
 * The CDT of a process report as the designer reads, saves and clones it.
 */
public class DesignerDtoProcessReport extends CdtBean {
  public static final QName QNAME = qname("DesignerDtoProcessReport");
  /**
   * Field order here fixes each field's position in the stored array.
   */
  private static final Type<Record> TYPE = register(613, QNAME, "id", Type.INTEGER, "uuid", Type.STRING,
    "parentId", Type.INTEGER, "name", Type.STRING, "description", Type.STRING, "reportType", Type.INTEGER,
    "contextType", Type.INTEGER);

  public DesignerDtoProcessReport(TypedValue tv, ExtendedDataTypeProvider dtp) {
    // A value of another type is first cast to this record type by CdtBean.
    super(TYPE, tv);
  }

  public DesignerDtoProcessReport(ExtendedDataTypeProvider dtp) {
    // All seven fields start as null.
    super(TYPE, (Object[]) null);
  }

  public Long getId() {
    return getLong("id");
  }

  public void setId(Long id) {
    setLong("id", id);
  }

  public void setUuid(String uuid) {
    set("uuid", uuid);
  }

  public Long getParentId() {
    // An unset parent gives null, not 0.
    return getLong("parentId");
  }

  public void setParentId(Long parentId) {
    setLong("parentId", parentId);
  }

  public String getName() {
    return getString("name");
  }

  public void setName(String name) {
    set("name", name);
  }

  public String getDescription() {
    return getString("description");
  }

  public void setDescription(String description) {
    set("description", description);
  }

  public Integer getReportType() {
    // Narrows the stored Long with intValue, so a stored value outside the int range would wrap.
    // An unset value gives null.
    return getInteger("reportType");
  }

  public void setReportType(Integer reportType) {
    // The Integer is widened to Long by setLong. Passing null clears the field.
    setLong("reportType", reportType);
  }

  public Integer getContextType() {
    // Read the same way as the report type: null when unset, narrowed from Long.
    return getInteger("contextType");
  }

  public void setContextType(Integer contextType) {
    setLong("contextType", contextType);
  }
}

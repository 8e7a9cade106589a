/*
 * Wraps a report record as a bean. The designer's TypedValue is read through the getters, or an
 * empty record is filled through the setters. Each getter and setter works on the field whose name
 * it passes, which must be one of the names given to register.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import javax.xml.namespace.QName;

/**
 * The CDT of a report (a UI container) as the designer reads and saves it.
 */
public class DesignerDtoReport extends CdtBean {
  public static final QName QNAME = qname("DesignerDtoReport");
  /**
   * register builds the record type from name and type pairs in the order given, and every key
   * used below must match one of these names.
   */
  private static final Type<Record> TYPE = register(616, QNAME, "id", Type.INTEGER, "uuid", Type.STRING,
    "name", Type.STRING, "description", Type.STRING, "taskReport", Type.BOOLEAN, "uiExpr", Type.STRING,
    "urlStub", Type.STRING, "permissionLevel", Type.STRING, "viewLink", Type.VARIANT);

  public DesignerDtoReport(TypedValue tv, ExtendedDataTypeProvider dtp) {
    super(TYPE, tv);
  }

  public DesignerDtoReport(ExtendedDataTypeProvider dtp) {
    // The cast selects the Object[] super constructor, since a bare null would match the
    // TypedValue one as well and not compile; the record starts with no field values.
    super(TYPE, (Object[]) null);
  }

  public Long getId() {
    return getLong("id");
  }

  /**
   * Accepts any Number, such as an Integer id, and stores it through setLong for the INTEGER
   * field.
   */
  public void setId(Number id) {
    setLong("id", id);
  }

  public void setUuid(String uuid) {
    set("uuid", uuid);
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

  /**
   * Returns the stored Boolean as is, so an unset flag comes back as null rather than false.
   */
  public Boolean isTaskReport() {
    return getBoolean("taskReport");
  }

  public void setTaskReport(Boolean taskReport) {
    setBoolean("taskReport", taskReport);
  }

  public String getUiExpr() {
    return getString("uiExpr");
  }

  public void setUiExpr(String uiExpr) {
    set("uiExpr", uiExpr);
  }

  public String getUrlStub() {
    return getString("urlStub");
  }

  public void setUrlStub(String urlStub) {
    set("urlStub", urlStub);
  }

  public void setPermissionLevel(String permissionLevel) {
    set("permissionLevel", permissionLevel);
  }

  /**
   * Stores the link as its TypedValue in the VARIANT field; a null link stores null.
   */
  public void setViewLink(SafeLink viewLink) {
    set("viewLink", viewLink == null ? null : viewLink.toTypedValue());
  }
}

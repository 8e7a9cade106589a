/*
 * Wraps a feed's designer data as a CdtBean. It can be read from an incoming TypedValue or built
 * empty and filled through setters.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import javax.xml.namespace.QName;

/**
 * The CDT of a feed as the designer reads and saves it.
 */
public class DesignerDtoFeed extends CdtBean {
  public static final QName QNAME = qname("DesignerDtoFeed");
  /**
   * Field order here fixes each field's position in the stored array.
   */
  private static final Type<Record> TYPE = register(612, QNAME, "id", Type.INTEGER, "uuid", Type.STRING,
    "name", Type.STRING, "description", Type.STRING, "showInCatalog", Type.BOOLEAN, "canEdit", Type.BOOLEAN);

  public DesignerDtoFeed(TypedValue tv, ExtendedDataTypeProvider dtp) {
    // A value of another type is first cast to this record type by CdtBean.
    super(TYPE, tv);
  }

  public DesignerDtoFeed(ExtendedDataTypeProvider dtp) {
    // All six fields start as null.
    super(TYPE, (Object[]) null);
  }

  public Long getId() {
    // A stored Number or numeric string is converted to Long. An unset id gives null.
    return getLong("id");
  }

  public void setId(Long id) {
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

  public boolean isShowInCatalog() {
    // An unset value reads as false.
    return Boolean.TRUE.equals(getBoolean("showInCatalog"));
  }

  public void setShowInCatalog(boolean showInCatalog) {
    setBoolean("showInCatalog", showInCatalog);
  }

  public void setCanEdit(boolean canEdit) {
    // Stored as 1L or 0L. The flag is written here but has no getter in this class.
    setBoolean("canEdit", canEdit);
  }
}

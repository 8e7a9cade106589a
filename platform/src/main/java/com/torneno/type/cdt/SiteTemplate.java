/*
 * Reads a site's id, uuid, name and description from the designer's TypedValue; it has no setters.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import javax.xml.namespace.QName;

/**
 * The CDT of a site as the designer saves it.
 */
public class SiteTemplate extends CdtBean {
  public static final QName QNAME = qname("SiteTemplate");
  private static final Type<Record> TYPE = register(622, QNAME, "id", Type.INTEGER, "uuid", Type.STRING,
    "name", Type.STRING, "description", Type.STRING);

  public SiteTemplate(TypedValue tv, ExtendedDataTypeProvider dtp) {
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

}

package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The CDT of one configuration entry of a quick app field, such as a choice of a lookup field
 * with the id of its lookup row.
 */
public class QuickAppsDtoFieldConfig extends CdtBean {
  public static final QName QNAME = qname("QuickAppsDtoFieldConfig");
  static final Type<Record> TYPE = register(621, QNAME, "data", Type.STRING, "lookupKey", Type.INTEGER);

  QuickAppsDtoFieldConfig(Object fields) {
    super(TYPE, (Object[]) fields);
  }

  public QuickAppsDtoFieldConfig() {
    super(TYPE, (Object[]) null);
  }

  public String getData() {
    return getString("data");
  }

  public void setData(String data) {
    set("data", data);
  }

  public Long getLookupKey() {
    return getLong("lookupKey");
  }

  public void setLookupKey(Long lookupKey) {
    setLong("lookupKey", lookupKey);
  }
}

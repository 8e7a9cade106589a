/*
 * Builds one import or export log entry, starting from an empty record and filled one setter per
 * field; nothing here reads it back.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.type.ExtendedDataTypeProvider;

import java.sql.Timestamp;

import javax.xml.namespace.QName;

/**
 * The CDT of one import or export activity: when, by whom, what and how many objects.
 */
public class IxActivityInfo extends CdtBean {
  public static final QName QNAME = qname("IxActivityInfo");
  private static final Type<Record> TYPE = register(618, QNAME, "timestamp", Type.TIMESTAMP, "username", Type.STRING,
    "action", Type.STRING, "numExpected", Type.INTEGER, "numSuccess", Type.INTEGER, "packageName", Type.STRING,
    "logId", Type.INTEGER);

  public IxActivityInfo(ExtendedDataTypeProvider dtp) {
    super(TYPE, (Object[]) null);
  }

  /**
   * The TIMESTAMP field holds epoch milliseconds as a double, so a Timestamp 1,500 ms after the
   * epoch is stored as 1500.0; a null timestamp stores null.
   */
  public void setTimestamp(Timestamp timestamp) {
    set("timestamp", timestamp == null ? null : (double) timestamp.getTime());
  }

  public void setUsername(String username) {
    set("username", username);
  }

  public void setAction(String action) {
    set("action", action);
  }

  /**
   * The expected and succeeded object counts go through setLong into INTEGER fields.
   */
  public void setNumExpected(Long numExpected) {
    setLong("numExpected", numExpected);
  }

  public void setNumSuccess(Long numSuccess) {
    setLong("numSuccess", numSuccess);
  }

  public void setPackageName(String packageName) {
    set("packageName", packageName);
  }

  public void setLogId(Long logId) {
    setLong("logId", logId);
  }
}

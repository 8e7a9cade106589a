/*
 * A label and URI pair, created empty and filled by setters. It is handed on as a TypedValue,
 * which DesignerDtoReport.setViewLink stores, or through toValue as a Value record.
 */
package com.torneno.type.cdt;

import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.refs.SafeUri;

import javax.xml.namespace.QName;

/**
 * The CDT of a link: a label and a safe URI.
 */
public class SafeLink extends CdtBean {
  public static final QName QNAME = qname("SafeLink");
  private static final Type<Record> TYPE = register(630, QNAME, "label", Type.STRING, "uri", Type.SAFE_URI);

  public SafeLink() {
    super(TYPE, (Object[]) null);
  }

  public SafeLink(TypeService typeService) {
    this();
  }

  public void setLabel(String label) {
    set("label", label);
  }

  /**
   * The SAFE_URI field holds the URI's string form; a null uri stores null.
   */
  public void setUri(SafeUri uri) {
    set("uri", uri == null ? null : uri.toString());
  }

  public Value<Record> toValue() {
    // Goes through toTypedValue, so both forms carry the same field values.
    return API.typedValueToValue(toTypedValue());
  }
}

package com.torneno.uicontainer;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * A UI container shown as a Tempo report.
 */
public class TempoReport extends UiContainer {
  public static final QName QNAME = Type.TEMPO_REPORT.getQName();
}

package com.torneno.uicontainer;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * A UI container designed as a task report.
 */
public class TaskReport extends UiContainer {
  public static final QName QNAME = Type.TASK_REPORT.getQName();
}

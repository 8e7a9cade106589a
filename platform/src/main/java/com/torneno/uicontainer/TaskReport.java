package com.torneno.uicontainer;

import com.torneno.core.expr.portable.Type;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.namespace.QName;

/**
 * A UI container designed as a task report.
 */
@Entity
@DiscriminatorValue("task")
public class TaskReport extends UiContainer {
  public static final QName QNAME = Type.TASK_REPORT.getQName();
}

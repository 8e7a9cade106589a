/*
 * Registers the object test result record type and does nothing else. It has no instances or
 * accessors, so its work is the static block that runs when the class is first initialized.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The CDT of one object's test results.
 */
public final class ObjectTestResult {
  public static final QName QNAME = CdtBean.qname("ObjectTestResult");

  static {
    // Reading TestCaseResult.QNAME initializes TestCaseResult first and runs its own register, so
    // the test case type is registered before Type.getType looks it up for this list field.
    CdtBean.register(605, QNAME, "id", Type.INTEGER, "uuid", Type.STRING, "name", Type.STRING,
      "version", Type.INTEGER, "url", Type.STRING, "lastModifiedBy", Type.STRING, "lastModifiedOn", Type.TIMESTAMP,
      "totalExecutionTime", Type.DOUBLE, "totalElapsedTime", Type.DOUBLE, "queueTime", Type.TIMESTAMP,
      "startTime", Type.TIMESTAMP, "endTime", Type.TIMESTAMP,
      "testCasesResult", Type.getType(TestCaseResult.QNAME).listOf());
  }

  private ObjectTestResult() {
  }
}

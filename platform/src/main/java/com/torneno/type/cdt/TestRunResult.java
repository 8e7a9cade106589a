/*
 * Registers the test run result record type, including a list of application test results, when
 * the class is initialized; it has no instances.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The CDT of a test run's results.
 */
public final class TestRunResult {
  public static final QName QNAME = CdtBean.qname("TestRunResult");

  static {
    // Reading ApplicationTestResult.QNAME initializes that class before Type.getType looks up its
    // type for the applicationTestResults list field.
    CdtBean.register(607, QNAME, "id", Type.INTEGER, "type", Type.STRING, "status", Type.STRING,
      "totalExecutionTime", Type.DOUBLE, "totalElapsedTime", Type.DOUBLE, "queueTime", Type.TIMESTAMP,
      "startTime", Type.TIMESTAMP, "endTime", Type.TIMESTAMP, "testCount", Type.INTEGER, "errorCount", Type.INTEGER,
      "failureCount", Type.INTEGER, "passCount", Type.INTEGER, "executedBy", Type.STRING,
      "applicationTestResults", Type.getType(ApplicationTestResult.QNAME).listOf());
  }

  private TestRunResult() {
  }
}

/*
 * Registers the record type for one application's test run: counts, timing, status, and two lists
 * of per-object results.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The CDT of one application's test results.
 */
public final class ApplicationTestResult {
  public static final QName QNAME = CdtBean.qname("ApplicationTestResult");

  static {
    // Both result-list fields share this one list type, built from ObjectTestResult's qualified
    // name.
    Type<?> objectResults = Type.getType(ObjectTestResult.QNAME).listOf();
    // Field order here fixes each field's position in the stored array.
    CdtBean.register(606, QNAME, "id", Type.INTEGER, "uuid", Type.STRING, "name", Type.STRING, "status", Type.STRING,
      "totalExecutionTime", Type.DOUBLE, "testCount", Type.INTEGER, "errorCount", Type.INTEGER,
      "failureCount", Type.INTEGER, "passCount", Type.INTEGER, "problemObjectsTestResult", objectResults,
      "passObjectsTestResult", objectResults);
  }

  private ApplicationTestResult() {
  }
}

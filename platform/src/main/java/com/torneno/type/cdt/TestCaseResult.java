/*
 * Registers the test case result record type when the class is initialized; there are no instances
 * or accessors.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The CDT of one test case's result.
 */
public final class TestCaseResult {
  public static final QName QNAME = CdtBean.qname("TestCaseResult");

  static {
    // Because ObjectTestResult reads QNAME, this block runs before that class's register, so this
    // type exists when it is listed there.
    CdtBean.register(604, QNAME, "id", Type.INTEGER, "name", Type.STRING, "status", Type.STRING,
      "failureMessage", Type.STRING, "errorMessage", Type.STRING, "executionTime", Type.DOUBLE,
      "elapsedTime", Type.DOUBLE, "queueTime", Type.TIMESTAMP, "startTime", Type.TIMESTAMP, "endTime", Type.TIMESTAMP);
  }

  private TestCaseResult() {
  }
}

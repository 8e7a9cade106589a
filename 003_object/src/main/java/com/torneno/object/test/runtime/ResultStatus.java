/*
 * Maps each local result status one to one onto a TestCaseResultStatus and back.
 */
package com.torneno.object.test.runtime;

import com.torneno.type.cdt.TestCaseResultStatus;

import java.util.EnumMap;
import java.util.Map;

public enum ResultStatus {
  PASS(TestCaseResultStatus.PASS),
  FAIL(TestCaseResultStatus.FAIL),
  ERROR(TestCaseResultStatus.ERROR),
  TIMEOUT(TestCaseResultStatus.TIMEOUT);

  /**
   * Filled once at class load from values(); fromTestCaseResultStatus returns null for any
   * constant not listed here.
   */
  private static final Map<TestCaseResultStatus, ResultStatus> reverseMap = new EnumMap<>(TestCaseResultStatus.class);

  static {
    for (ResultStatus resultStatus : values()) {
      reverseMap.put(resultStatus.testCaseResultStatus, resultStatus);
    }
  }

  private final TestCaseResultStatus testCaseResultStatus;

  ResultStatus(TestCaseResultStatus testCaseResultStatus) {
    this.testCaseResultStatus = testCaseResultStatus;
  }

  public TestCaseResultStatus toTestCaseResultStatus() {
    return testCaseResultStatus;
  }

  public static ResultStatus fromTestCaseResultStatus(TestCaseResultStatus testCaseResultStatus) {
    return reverseMap.get(testCaseResultStatus);
  }
}

/*
 * Pairs a persisted test result with its test case. The constructor sets only the result, so
 * setTestCase must be called before TestCaseResult.fromTestCaseAndResult reads the case.
 */
package com.torneno.object.test;

import com.torneno.object.test.runtime.PersistedTestResult;

public class TestCaseAndResult {

  private TestData.TestCase testCase;
  private PersistedTestResult result;

  public TestCaseAndResult(PersistedTestResult result) {
    this.result = result;
  }

  public TestData.TestCase getTestCase() {
    return testCase;
  }

  public void setTestCase(TestData.TestCase testCase) {
    this.testCase = testCase;
  }

  public PersistedTestResult getResult() {
    return result;
  }

  public void setResult(PersistedTestResult result) {
    this.result = result;
  }
}

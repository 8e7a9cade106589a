package com.torneno.object.test;

/**
 * Runs a single test case and reports its result.
 */
public interface AppianTestRunner {

  /**
   * Runs the test case represented in the {@link TestData.TestCase} instance, returning the result of running that test
   * @param testCase the test case to run
   * @return the result
   */
  TestCaseResult run(TestData.TestCase testCase);
}

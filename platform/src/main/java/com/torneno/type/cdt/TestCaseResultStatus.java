package com.torneno.type.cdt;

/**
 * The status of one test case's result.
 */
public enum TestCaseResultStatus {
  PASS, FAIL, ERROR, TIMEOUT
}

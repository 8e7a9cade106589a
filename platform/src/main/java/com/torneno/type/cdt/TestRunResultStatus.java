package com.torneno.type.cdt;

/**
 * The status of a test run.
 */
public enum TestRunResultStatus {
  IN_PROGRESS, PASS, FAIL, ERROR
}

package com.torneno.type.cdt;

/**
 * The status of an application's test results.
 */
public enum ApplicationTestResultStatus {
  IN_PROGRESS, PASS, FAIL, ERROR
}

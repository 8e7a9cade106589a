/*
 * Checked exception whose message names the type QName and UUID of the object lacking a test
 * runner.
 */
package com.torneno.object.test;

import javax.xml.namespace.QName;

public class NoTestRunnerFoundException extends Exception {
  public NoTestRunnerFoundException(QName typeQName, String uuid) {
    super("Unable to find test runner for object: [type: " + typeQName + ", uuid: " + uuid + "]");
  }
}

/*
 * Each kind of test run is tied to a resource bundle key. getInternationalizedValue looks that key
 * up in one fixed bundle for the given locale, passing no message arguments.
 */
package com.torneno.object.test.conversion;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;

import java.util.Locale;

public enum TestRunResultType {
  SYSTEM("systemTest"),
  APPLICATION("applicationTest");

  private static final String BUNDLE_NAME = "text.java.com.torneno.core.testService.TestService";
  private final String bundleKey;

  private TestRunResultType(String bundleKey) {
    this.bundleKey = bundleKey;
  }

  public String getInternationalizedValue(Locale locale) {
    return ResourceFromBundleAppianInternal.getInternationalizedValue(BUNDLE_NAME, bundleKey, locale, new Object[0]);
  }
}

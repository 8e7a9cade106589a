package com.torneno.core.expr.fn.text;

import com.torneno.util.BundleUtils;

import java.util.Locale;

/**
 * Reads localized text from the program's resource bundles.
 */
public final class ResourceFromBundleAppianInternal {
  private ResourceFromBundleAppianInternal() {
  }

  /**
   * The key's text in the locale, with {0}, {1}... replaced by the arguments.
   */
  public static String getInternationalizedValue(String bundleName, String key, Locale locale, Object... args) {
    return BundleUtils.getText(BundleUtils.getBundle(bundleName, locale), key, args);
  }
}

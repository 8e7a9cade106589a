package com.torneno.suite;

import java.io.File;

/**
 * Settings of the web application, read from system properties.
 */
public class SuiteConfiguration {
  /**
   * The folder of the quick app templates and snippets, set by "suite.quickAppsPath".
   */
  public File getQuickAppsPath() {
    return new File(System.getProperty("suite.quickAppsPath", "quickapps"));
  }
}

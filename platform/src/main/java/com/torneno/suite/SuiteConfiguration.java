package com.torneno.suite;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Settings of the web application, read from system properties.
 */
public class SuiteConfiguration {
  /**
   * The folder of the quick app templates and snippets, set by "suite.quickAppsPath"; by default
   * the "quickapps" folder on the class path.
   */
  public File getQuickAppsPath() {
    String path = System.getProperty("suite.quickAppsPath");
    return path != null ? new File(path) : FileUtils.toFile(SuiteConfiguration.class.getResource("/quickapps"));
  }
}

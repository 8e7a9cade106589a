package com.torneno.suite.cfg;

/**
 * Settings on where users may store data, read from system properties.
 */
public class PermissionsConfiguration {
  /**
   * The data source that quick apps store their records in, set by "permissions.quickAppsDataSource".
   */
  public String getQuickAppsDataSourceKey() {
    return System.getProperty("permissions.quickAppsDataSource", "jdbc/PrimaryDS");
  }
}

package com.torneno.suite.cfg;

/**
 * Feature toggles, read from system properties named "feature." followed by the toggle's key.
 */
public class FeatureToggleConfiguration {

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = System.getProperty("feature." + key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public boolean isAsynchronousTestExecutionEnabled() {
    return getBoolean("asynchronousTestExecution", true);
  }
}

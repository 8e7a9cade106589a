package com.torneno.features.internal;

/**
 * Declares a feature toggle and its value when the settings don't name it.
 */
public class FeatureToggleDefinition {
  private final String key;
  private final boolean defaultValue;

  public FeatureToggleDefinition(String key, boolean defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public String getKey() {
    return key;
  }

  public boolean getDefaultValue() {
    return defaultValue;
  }
}

package com.torneno.features.internal;

import com.torneno.features.FeatureToggleClient;

import java.util.List;

/**
 * Feature toggles read from the settings (system properties named "feature." and the toggle's
 * key), else the default of the toggle's definition, else off.
 */
public class FeatureToggleClientImpl implements FeatureToggleClient {
  private final List<FeatureToggleDefinition> definitions;

  public FeatureToggleClientImpl(List<FeatureToggleDefinition> definitions) {
    this.definitions = definitions;
  }

  @Override
  public boolean isFeatureEnabled(String featureKey) {
    String value = System.getProperty("feature." + featureKey);
    if (value != null) {
      return Boolean.parseBoolean(value);
    }
    return definitions.stream().anyMatch(d -> d.getKey().equals(featureKey) && d.getDefaultValue());
  }
}

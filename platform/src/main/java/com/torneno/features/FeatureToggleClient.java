package com.torneno.features;

/**
 * Tells whether a feature toggle is on.
 */
public interface FeatureToggleClient {
  boolean isFeatureEnabled(String featureKey);
}

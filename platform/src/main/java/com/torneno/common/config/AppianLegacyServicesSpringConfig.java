/*
 * Defines three beans. The legacy service provider is built from the service context provider. The
 * feature toggle client is built from the FeatureToggleDefinition beans that Spring collects into
 * a list, and the feature toggle configuration is created with its no-argument constructor.
 */
package com.torneno.common.config;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleClientImpl;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The platform's configuration of the engine services, imported by the program's configurations
 * that use them.
 */
@Configuration
public class AppianLegacyServicesSpringConfig {

  @Bean
  public LegacyServiceProvider legacyServiceProvider(ServiceContextProvider serviceContextProvider) {
    return new LegacyServiceProvider(serviceContextProvider);
  }

  /**
   * Spring fills the list with the context's FeatureToggleDefinition beans.
   */
  @Bean
  public FeatureToggleClient featureToggleClient(List<FeatureToggleDefinition> definitions) {
    return new FeatureToggleClientImpl(definitions);
  }

  @Bean
  public FeatureToggleConfiguration featureToggleConfiguration() {
    return new FeatureToggleConfiguration();
  }
}
